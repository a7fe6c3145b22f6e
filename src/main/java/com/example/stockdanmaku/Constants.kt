/*
 * Holds shared danmaku timing, spacing and speed values as compile-time constants.
 */
package com.example.stockdanmaku

/**
 * 弹幕常量
 */
object Constants {
    const val DANMAKU_SEND_INTERVAL = 1000L
    const val DANMAKU_GAP = 80
    const val DANMAKU_SPEED = 274f
}
