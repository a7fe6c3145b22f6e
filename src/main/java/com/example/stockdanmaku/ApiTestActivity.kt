/*
 * Diagnostic screen that calls StockApiManager once on creation. It first searches by a keyword
 * and lists each result's name, code, price and change percent. It then fetches a single stock by
 * code and appends its fields. Both calls run in sequence in one coroutine, each with its own try
 * block, so a failed search still lets the single-stock test run.
 */
package com.example.stockdanmaku

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class ApiTestActivity : AppCompatActivity() {

    private lateinit var testResult: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_api_test)

        testResult = findViewById(R.id.test_result)

        // 测试API
        testSinaApi()
    }

    private fun testSinaApi() {
        testResult.text = "正在测试新浪财经API..."

        // 测试搜索功能
        lifecycleScope.launch {
            // Runs on lifecycleScope, so it resumes on the main thread and stops when the activity
            // is destroyed.
            try {
                val stocks = StockApiManager.searchStocks("涨停")
                // An empty list is reported apart from an exception, which reaches the catch below
                // instead.
                if (stocks.isEmpty()) {
                    testResult.text = "搜索结果为空，API可能不可用"
                } else {
                    val resultText = StringBuilder()
                    resultText.append("搜索到 ${stocks.size} 只股票：\n\n")
                    for ((index, stock) in stocks.withIndex()) {
                        resultText.append("${index + 1}. ${stock.name} (${stock.code})\n")
                        resultText.append("价格: ${stock.price}, 涨跌幅: ${stock.changePercent}%\n\n")
                    }
                    // The search output replaces the text, while the single-stock test below
                    // appends to it, so this step must come first.
                    testResult.text = resultText.toString()
                }
            } catch (e: Exception) {
                testResult.text = "API测试失败: ${e.message}"
                e.printStackTrace()
            }

            // 测试单个股票数据
            try {
                // A null result and a thrown exception are reported with different messages.
                val stock = StockApiManager.getStockData("600000")
                if (stock != null) {
                    testResult.append("\n\n单个股票测试:\n")
                    testResult.append("${stock.name} (${stock.code})\n")
                    testResult.append("价格: ${stock.price}, 涨跌幅: ${stock.changePercent}%\n")
                    testResult.append("更新时间: ${stock.time}\n")
                } else {
                    testResult.append("\n\n单个股票测试失败\n")
                }
            } catch (e: Exception) {
                testResult.append("\n\n单个股票测试失败: ${e.message}\n")
                e.printStackTrace()
            }
        }
    }
}
