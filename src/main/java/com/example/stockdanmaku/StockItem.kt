/*
 * Immutable stock record; the price fields default to 0.0 when omitted.
 */
package com.example.stockdanmaku

data class StockItem(
    val code: String,
    val name: String,
    val fullCode: String,
    val price: Double = 0.0,
    val change: Double = 0.0,
    val changePercent: Double = 0.0
)
