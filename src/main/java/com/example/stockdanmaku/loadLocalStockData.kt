/*
 * Searches stocks by keyword and turns the results into Stock rows. On the UI thread it then makes
 * them the current list, shows them, saves them and starts updates. An empty result or any
 * exception only shows a toast and leaves the current list unchanged.
 */
package com.example.stockdanmaku

import android.widget.Toast

suspend fun HomeActivity.loadLocalStockData(keyword: String) {

    try {


        val searchResults = StockApiManager.searchStocks(keyword)

        if (searchResults.isEmpty()) {

            runOnUiThread {

                Toast.makeText(this@loadLocalStockData, "没有找到匹配的股票", Toast.LENGTH_SHORT).show()

            }

            return

        }


        val stocks: MutableList<Stock> = ArrayList()

        for (i in searchResults.indices) {

            val stock: com.example.stockdanmaku.StockData =
                    searchResults[i]

            // Ids start at 1 and danmakuCount grows by 20 per position, so the third result gets
            // id 3 and count 140.
            stocks.add(
                    Stock(
                            (i + 1).toLong(),
                            stock.code,
                            stock.name,
                            stock.price,
                            stock.change,
                            stock.changePercent,
                            100 + i * 20,
                            "热度飙升中"
                    )
            )

        }


        runOnUiThread {

            currentStocks = stocks

            stockAdapter.setStocks(stocks)

            saveStockData(stocks)

            startStockUpdate()

        }
    } catch (e: Exception) {

        e.printStackTrace()

        runOnUiThread {

            Toast.makeText(this@loadLocalStockData, "联网查询失败：" + e.message, Toast.LENGTH_SHORT).show()

        }

    }

}
