package com.example.stockdanmaku

/**
 * 股票数据模型
 */
data class StockData(
    val code: String,
    val name: String,
    val price: Double,
    val change: Double,
    val changePercent: Double,
    val time: String
)
