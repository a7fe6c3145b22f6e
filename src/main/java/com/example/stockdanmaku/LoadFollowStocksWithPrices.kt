/*
 * Replaces the price, change and changePercent of the stored follow stocks with data from one
 * batch quote request. Stocks with no returned entry keep their stored values. The new list is
 * applied only if the follow tab is still selected when the UI-thread block runs, and failures are
 * only logged.
 */
package com.example.stockdanmaku

import android.util.Log

// 带价格的自选股加载
suspend fun HomeActivity.loadFollowStocksWithPrices(stocksFromPrefs: List<Stock>) {
    try {
        // 使用批量API获取股票数据
        val stockCodes = stocksFromPrefs.map { it.code.replace(Regex("^[a-zA-Z]+"), "") }  // 去除前缀
        val batchStockData = StockApiManager.getBatchStockData(stockCodes)

        // 用实时价格覆盖自选股数据
        val updatedStocks = stocksFromPrefs.map { stock ->
            val stockCode = stock.code.replace(Regex("^[a-zA-Z]+"), "") // 去除前缀
            // The lookup uses the bare code, so stored "sz000001" reads the entry for "000001".
            val batchData = batchStockData[stockCode]
            if (batchData != null) {
                // 使用批量股票数据覆盖
                stock.copy(
                    price = batchData.price,
                    change = batchData.change,
                    changePercent = batchData.changePercent
                )
            } else {
                stock
            }
        }

        Log.d("HomeActivity", "更新后的自选股数据: $updatedStocks")
        runOnUiThread {
            // 仅在自选股标签页时更新当前列表和显示
            if (currentSelectedTab == "follow") {
                currentStocks = updatedStocks
                stockAdapter.setStocks(updatedStocks)
            }
        }
    } catch (e: Exception) {
        Log.e("HomeActivity", "获取实时价格失败: ${e.message}", e)
    }
}
