/*
 * Appends the hot stocks for the current hotStockType to the caller's list without clearing it. An
 * unknown type falls back to the emotion endpoint. The body must be an object whose code is 200,
 * and each item in its data array becomes a Stock. Prices are reused from currentStocks when
 * available, otherwise zero. Exceptions reach the caller, and any other failure leaves the list
 * unchanged.
 */
package com.example.stockdanmaku

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

// 仅加载热门股票列表（从后端获取，不包含价格）
suspend fun HomeActivity.loadHotStockListOnly(stocks: MutableList<Stock>) {
    // 根据热门股票类型选择不同的API端点
    val apiUrl = when (hotStockType) {
        "yesterday" -> "https://backend.example/api/hot-stock/yesterday"
        "today" -> "https://backend.example/api/hot-stock/today"
        "3h" -> "https://backend.example/api/hot-stock/3h"
        else -> "https://backend.example/api/hot-stock/emotion"
    }
    val request = Request.Builder().url(apiUrl).build()
    val client = OkHttpClient()
    val response = client.newCall(request).execute()
    val responseData = response.body?.string() ?: ""
    if (response.isSuccessful && responseData.isNotEmpty()) {
        val jsonResponse = JSONObject(responseData)
        val responseCode = jsonResponse.getInt("code")
        // This is the code field inside the JSON body, checked in addition to the HTTP status.
        if (responseCode == 200) {
            val dataArray = jsonResponse.getJSONArray("data")
            for (i in 0 until dataArray.length()) {
                val item = dataArray.getJSONObject(i)
                val code = item.getString("code")
                val name = item.getString("name")
                val hotLevel = item.optString("hotLevel", "热度飙升中")
                // 尝试从当前列表中获取已有的价格信息
                val existingStock = currentStocks.find { it.code == code }
                stocks.add(
                    Stock(
                        id = i.toLong(),
                        code = code,
                        name = name,
                        price = existingStock?.price ?: 0.0,
                        change = existingStock?.change ?: 0.0,
                        changePercent = existingStock?.changePercent ?: 0.0,
                        danmakuCount = 100,
                        hotLevel = hotLevel
                    )
                )
            }
        }
    }
}
