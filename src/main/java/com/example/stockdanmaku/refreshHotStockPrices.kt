/*
 * Appends to updatedStocks one entry per original stock, in the same order. Price, change and
 * changePercent come from a single batch lookup by code. Stocks that got no quote are kept as they
 * were.
 */
package com.example.stockdanmaku

suspend fun HomeActivity.refreshHotStockPrices(

    originalStocks: List<Stock>,

    updatedStocks: MutableList<Stock>

) {

    val stockCodes = originalStocks.map { it.code }

    val batchData = StockApiManager.getBatchStockData(stockCodes)


    originalStocks.forEach { stock ->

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
