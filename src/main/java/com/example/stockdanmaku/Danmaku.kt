/*
 * Immutable value holding one danmaku's id, content, emotion, position, holding period and
 * creation time.
 */
package com.example.stockdanmaku

import java.util.Date

data class Danmaku(
    val id: Long,
    val emotion: String,
    val position: String,
    val holdingPeriod: String,
    val content: String,
    val createTime: Date
)
