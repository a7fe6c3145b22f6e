package com.example.stockdanmaku

/**
 * 版本更新信息（/api/v2/version）
 */
data class UpdateInfo(
    val version: String,
    val minSupportedVersion: String,
    val updateUrl: String,
    val forceUpdate: Boolean,
    val releaseNotes: String
)
