/*
 * Adds a searched stock to the saved follow list. It reads the stored list and stops when the list
 * already holds 20 stocks or already holds a stock with the same prefix-stripped code. Otherwise
 * it fetches a fresh quote, saves the longer list, asks DanmakuServiceV2 to subscribe to the
 * stock's channel, and reloads the follow tab if that tab is selected. Each outcome is reported by
 * a toast posted through runOnUiThread, and any exception ends in an error toast.
 */
package com.example.stockdanmaku

import android.content.Intent
import android.util.Log
import android.widget.Toast

/**
 * 搜索结果添加到自选股功能
 */
suspend fun HomeActivity.addSearchResultToFollow(stockItem: StockItem) {
    try {
        Log.d("HomeActivity", "添加股票到自选: ${stockItem.name} (${stockItem.code})")

        // 获取自选股列表并创建可变副本
        val followStocks = getFollowStocksFromPreferences().toMutableList()

        Log.d("HomeActivity", "当前自选股数量: ${followStocks.size}")

        // 检查数量限制 (最多20只)
        if (followStocks.size >= 20) {
            Log.d("HomeActivity", "自选股数量已达上限: 20")
            runOnUiThread {
                Toast.makeText(this, "自选股数量已达上限（20 只），请先删除部分股票后再添加", Toast.LENGTH_LONG).show()
            }
            return
        }

        // 去除前缀进行比较
        val cleanCode = stockItem.code.replace(Regex("^[a-zA-Z]+"), "")

        // 检查股票是否已存在
        val existingStock = followStocks.find { stock ->
            val existingCleanCode = stock.code.replace(Regex("^[a-zA-Z]+"), "")
            existingCleanCode == cleanCode
        }

        if (existingStock != null) {
            Log.d("HomeActivity", "股票已存在: ${stockItem.name}")
            runOnUiThread {
                Toast.makeText(this, "${stockItem.name} 已在自选股中", Toast.LENGTH_SHORT).show()
            }
            return
        }

        Log.d("HomeActivity", "正在获取 ${stockItem.name} 的最新价格...")

        // 使用StockApiManager获取股票数据
        val stockData = StockApiManager.getStockData(cleanCode)
        // Each quote field falls back on its own to the search result's value when getStockData
        // returns null. The id is the current time in milliseconds, and danmakuCount and hotLevel
        // are fixed starting values.
        val newStock = Stock(
            id = System.currentTimeMillis(),
            code = stockItem.code,
            name = stockItem.name,
            price = stockData?.price ?: stockItem.price,
            change = stockData?.change ?: stockItem.change,
            changePercent = stockData?.changePercent ?: stockItem.changePercent,
            danmakuCount = 100,
            hotLevel = "热度飙升中"
        )

        Log.d("HomeActivity", "创建股票对象: ${newStock.name}, 价格: ${newStock.price}")

        // 添加到自选股列表
        followStocks.add(newStock)
        // The list is saved before the subscription starts. If a later step throws, the stock
        // stays saved even though the catch block shows a failure toast.
        saveFollowStocksToPreferences(followStocks)

        Log.d("HomeActivity", "保存自选股成功，当前数量: ${followStocks.size}")

        // 立即订阅stock频道，频道名不含市场前缀
        val channel = "stock:$cleanCode"

        // For "sh600000" this sends action SUBSCRIBE_CHANNEL with the extra channel
        // "stock:600000".
        val subscribeIntent = Intent(this@addSearchResultToFollow, DanmakuServiceV2::class.java).apply {
            action = "SUBSCRIBE_CHANNEL"
            putExtra("channel", channel)
        }
        startDanmakuServiceWithIntent(subscribeIntent)

        // 如果当前在自选股标签页，立即更新显示
        if (bottomNav.selectedItemId == R.id.nav_follow) {
            loadFollowStocks()
            Log.d("HomeActivity", "当前在自选股标签页，已更新显示")
        }

        runOnUiThread {
            Toast.makeText(this, "已成功添加 ${newStock.name} 到自选股", Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        e.printStackTrace()
        Log.e("HomeActivity", "添加自选失败: ${e.message}", e)
        runOnUiThread {
            Toast.makeText(this, "添加自选失败：${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
}
