/*
 * Downloads the hot-stock list for one category and appends it to the caller's stocks list, with
 * every price left at zero. A network failure is reported back by setting useCache to true. A
 * non-200 reply or a parse failure is only logged, and useCache keeps its value. A non-empty
 * result is also stored in cachedHotStocks under the type key.
 */
package com.example.stockdanmaku

import kotlin.jvm.internal.Ref
import okhttp3.OkHttpClient
import okhttp3.Request

suspend fun HomeActivity.fetchHotStocks(

        type: String,

        stocks: MutableList<Stock>,

        useCache: Ref.BooleanRef

) {

    try {

        // Any type other than the four known keys falls back to the emotion list. For example,
        // "week" fetches emotion data but is still cached under "week".
        val url = when (type) {

            "emotion" -> "https://hotlist.example/api/hot-stock/emotion"

            "3h" -> "https://hotlist.example/api/hot-stock/3h"

            "today" -> "https://hotlist.example/api/hot-stock/today"

            "yesterday" -> "https://hotlist.example/api/hot-stock/yesterday"

            else -> "https://hotlist.example/api/hot-stock/emotion"

        }


        android.util.Log.d("HotStock", "API URL: $url")


        // A new client is built for each call, with 10-second connect and read timeouts. execute()
        // blocks the current thread until a reply arrives or a timeout fires.
        val client =
                OkHttpClient.Builder()
                        .connectTimeout(10, java.util.concurrent.TimeUnit.SECONDS)
                        .readTimeout(10, java.util.concurrent.TimeUnit.SECONDS)
                        .build()

        val request = Request.Builder().url(url).build()

        val response = client.newCall(request).execute()

        val responseBody = response.body?.string() ?: ""


        android.util.Log.d("HotStock", "API响应状态: ${response.isSuccessful}")

        if (response.isSuccessful && responseBody.isNotEmpty()) {

            try {

                val json = org.json.JSONObject(responseBody)

                // getInt throws if code is missing or not numeric. The inner handler catches that,
                // so useCache is not set.
                val code = json.getInt("code")


                if (code == 200) {

                    val dataArray = json.getJSONArray("data")

                    android.util.Log.d("HotStock", "data数组长度: ${dataArray.length()}")


                    for (i in 0 until dataArray.length()) {

                        // getString throws on a missing code or name, which ends the loop early.
                        // Items added before that one stay in stocks, but nothing is cached.
                        val item = dataArray.getJSONObject(i)

                        val shareCode = item.getString("code")

                        val shareName = item.getString("name")

                        val hotLevel = item.optString("hotLevel", "热度飙升中")


                        // The id is the array index, so ids start at 0 for each fetch. Prices
                        // start at 0.0 and danmakuCount is fixed at 100.
                        stocks.add(
                                Stock(
                                        id = i.toLong(),
                                        code = shareCode,
                                        name = shareName,
                                        price = 0.0,
                                        change = 0.0,
                                        changePercent = 0.0,
                                        danmakuCount = 100,
                                        hotLevel = hotLevel
                                )
                        )

                    }


                    android.util.Log.d("HotStock", "解析完成，共 ${stocks.size} 只股票")


                    if (stocks.isNotEmpty()) {

                        // The cache gets a copy, so later changes to stocks do not alter it. Items
                        // the caller already had in stocks are copied as well.
                        cachedHotStocks[type] = stocks.toMutableList()

                        android.util.Log.d("HotStock", "数据已缓存到内存")

                    }
                }

            } catch (e: Exception) {

                android.util.Log.e("HotStock", "JSON解析失败: ${e.message}", e)

            }
        }
    } catch (e: Exception) {

        android.util.Log.e("HotStock", "网络请求失败: ${e.message}", e)

        // Only failures while building or executing the request or reading the body reach here. A
        // non-success status does not.
        useCache.element = true

    }

}
