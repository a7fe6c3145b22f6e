/*
 * Fetches the hot-stock list as a bare JSON array and turns each object into a Stock, using the
 * array index as its id. Missing price, change, changePercent and danmakuCount values become zero.
 * A non-success status, an empty body or any exception yields an empty list.
 */
package com.example.stockdanmaku

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONArray

/**
 * 从后台API获取热门股票列表
 */
suspend fun HomeActivity.getHotStocksFromBackend(): List<Stock> {
    return try {
        val request = Request.Builder()
            .url("https://backend.example/api/stock")
            .get()
            .build()

        val client = OkHttpClient()
        // execute() blocks the calling thread until the server answers or the call fails.
        val response = client.newCall(request).execute()
        val responseData = response.body?.string() ?: ""

        if (response.isSuccessful && responseData.isNotEmpty()) {
            // 使用JSONArray直接解析数组
            val jsonArray = JSONArray(responseData)
            val stocks = mutableListOf<Stock>()

            for (i in 0 until jsonArray.length()) {
                val item = jsonArray.getJSONObject(i)
                // getString throws when code or name is absent. The catch block below then
                // discards the whole list, not just that item.
                val code = item.getString("code")
                val name = item.getString("name")
                val price = item.optDouble("price", 0.0)
                val change = item.optDouble("change", 0.0)
                val changePercent = item.optDouble("changePercent", 0.0)
                val danmakuCount = item.optInt("danmakuCount", 0)

                stocks.add(
                    Stock(
                        id = i.toLong(),
                        code = code,
                        name = name,
                        price = price,
                        change = change,
                        changePercent = changePercent,
                        danmakuCount = danmakuCount
                    )
                )
            }
            stocks
        } else {
            emptyList()
        }
    } catch (e: Exception) {
        e.printStackTrace()
        emptyList()
    }
}
