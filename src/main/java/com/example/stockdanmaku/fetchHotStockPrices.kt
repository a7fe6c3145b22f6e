/*
 * Appends to updatedStocks one entry per input stock, in input order. Each entry takes price,
 * change and changePercent from a single batch quote lookup keyed by code. A stock with no quote
 * is appended unchanged, and updatedStocks is never cleared first.
 */
package com.example.stockdanmaku

suspend fun HomeActivity.fetchHotStockPrices(

    stocks: List<Stock>,

    updatedStocks: MutableList<Stock>

) {

    val stockCodes = stocks.map { it.code }

    android.util.Log.d("HotStock", "获取价格数据，股票代码: $stockCodes")

    val batchData = StockApiManager.getBatchStockData(stockCodes)


    stocks.forEach { stock ->

        val data = batchData[stock.code]

        if (data != null) {

            updatedStocks.add(

                stock.copy(

                    price = data.price,

                    change = data.change,

                    changePercent = data.changePercent

                )

            )

        } else {

            updatedStocks.add(stock)

        }

    }

}
