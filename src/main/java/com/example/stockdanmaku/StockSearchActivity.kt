/*
 * Runs a keyword search through StockRepository and lists every hit as one text row under a count
 * line; the back and search buttons are the only controls.
 */
package com.example.stockdanmaku

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.example.stockdanmaku.database.StockRepository

import kotlinx.coroutines.launch

/**
 * 股票搜索（管理后台）
 * 通过 StockRepository 搜索：先查本地数据库，没有结果再查后端
 */
class StockSearchActivity : AppCompatActivity() {

    private lateinit var etSearchKeyword: EditText
    private lateinit var tvResultCount: TextView
    private lateinit var lvStockList: ListView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stock_search)

        etSearchKeyword = findViewById(R.id.etSearchKeyword)
        tvResultCount = findViewById(R.id.tvResultCount)
        lvStockList = findViewById(R.id.lvStockList)

        findViewById<LinearLayout>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<LinearLayout>(R.id.btnSearch).setOnClickListener { searchStocks() }
    }

    private fun searchStocks() {
        // The keyword is trimmed, so a blank entry only shows a toast and no search runs.
        val keyword = etSearchKeyword.text.toString().trim()
        if (keyword.isEmpty()) {
            Toast.makeText(this, "请输入搜索关键词", Toast.LENGTH_SHORT).show()
            return
        }

        // The search runs in lifecycleScope and ends with the activity, and each search sets a new
        // adapter instead of updating the old one. Rows join code, name and sector with two
        // spaces, for example "600519  贵州茅台  白酒".
        lifecycleScope.launch {
            val stocks = StockRepository.getInstance(this@StockSearchActivity).searchStocks(keyword)
            tvResultCount.text = "找到 ${stocks.size} 只股票"
            lvStockList.adapter = ArrayAdapter(
                this@StockSearchActivity,
                android.R.layout.simple_list_item_1,
                stocks.map { "${it.code}  ${it.name}  ${it.sector}" }
            )
        }
    }
}
