/*
 * Immutable quote for one stock, with its danmaku count and a default hotLevel label.
 */
package com.example.stockdanmaku

data class Stock(
    val id: Long,
    val code: String,      // 股票代码
    val name: String,
    val price: Double,
    val change: Double,
    val changePercent: Double,
    val danmakuCount: Int,
    val hotLevel: String = "热度飙升中"
)
