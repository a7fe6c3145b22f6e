/*
 * Handles the HTTP reply for danmaku history. It parses a JSON array of objects, keeps each
 * non-empty content string and counts repeats. Then, on the UI thread, it replaces the service's
 * danmaku list and counter with the deduplicated result and refreshes the display. The service's
 * list, counter and animating flag are shared state, and this file changes them only inside the
 * UI-thread block. onComplete runs on failure and at the end of onResponse, whether or not parsing
 * succeeded.
 */
package com.example.stockdanmaku

import android.util.Log
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONArray
import java.io.IOException

/**
 * 弹幕历史记录回调类
 * DanmakuServiceV2.fetchDanmakuHistoryWithCallback使用的HTTP回调
 */
class DanmakuHistoryCallback(
    private val service: DanmakuServiceV2,
    private val onComplete: () -> Unit
) : Callback {
    
    /**
     * A network failure leaves the service's list untouched; only the completion hook runs.
     */
    override fun onFailure(call: Call, e: IOException) {
        Log.e("DanmakuServiceV2", "获取弹幕历史失败: ${e.message}")
        onComplete()
    }

    override fun onResponse(call: Call, response: Response) {
        Log.d("DanmakuServiceV2", "弹幕历史响应: code=${response.code}")
        
        // A non-success status skips parsing but still reaches the close and completion steps
        // below.
        if (response.isSuccessful) {
            val responseBody = response.body?.string()
            Log.d("DanmakuServiceV2", "弹幕历史响应体: $responseBody")
            
            responseBody?.let { body ->
                try {
                    Log.d("DanmakuServiceV2", "尝试解析弹幕历史响应")
                    // A body that is not a JSON array throws here and is caught below, which also
                    // leaves the list unchanged.
                    val danmakuArray = JSONArray(body)
                    Log.d("DanmakuServiceV2", "解析到弹幕数组长度: ${danmakuArray.length()}")
                    
                    if (danmakuArray.length() > 0) {
                        // 解析弹幕内容
                        val danmakuContents = mutableListOf<String>()
                        for (i in 0 until danmakuArray.length()) {
                            // Entries that are not objects, or that have no content, yield an
                            // empty string and are dropped.
                            val danmakuObject = danmakuArray.optJSONObject(i)
                            val content = danmakuObject?.optString("content") ?: ""
                            if (content.isNotEmpty()) {
                                danmakuContents.add(content)
                            }
                        }
                        
                        Log.d("DanmakuServiceV2", "解析到弹幕数量: ${danmakuContents.size}")
                        
                        if (danmakuContents.isNotEmpty()) {
                            // 去重和计数
                            val danmakuCount = mutableMapOf<String, Int>()
                            // mutableMapOf keeps insertion order, so contents [a, b, a] give keys
                            // a then b, with counts a=2 and b=1.
                            for (content in danmakuContents) {
                                danmakuCount[content] = (danmakuCount[content] ?: 0) + 1
                            }
                            
                            // 在UI线程中清空并添加弹幕
                            service.runOnUiThread {
                                // 如果WebSocket已经推送了新弹幕，不要用HTTP历史覆盖
                                if (service.hasReceivedWsDanmakuSinceReconnect && service.danmakuList.isNotEmpty()) {
                                    Log.d("DanmakuServiceV2", "WebSocket已推送新弹幕，跳过HTTP处理防止覆盖")
                                    return@runOnUiThread
                                }
                                
                                // The list and counter are rebuilt from scratch, so earlier
                                // entries are not merged with the history.
                                service.danmakuList.clear()
                                service.danmakuCounter.clear()
                                service.isDanmakuAnimating = false
                                
                                // 添加去重后的弹幕
                                for ((content, count) in danmakuCount) {
                                    service.danmakuList.add(content)
                                    // Only repeats go into the counter, so for [a, b, a] the list
                                    // becomes [a, b] and the counter holds only a=2.
                                    if (count > 1) {
                                        service.danmakuCounter[content] = count
                                    }
                                }
                                
                                // 限制弹幕数量
                                while (service.danmakuList.size > 50) {
                                    service.danmakuList.removeAt(0)
                                }
                                
                                Log.d("DanmakuServiceV2", "添加弹幕后列表大小: ${service.danmakuList.size}")
                                
                                service.updateDanmakuDisplay()
                            }
                        }
                    }
                } catch (e: Exception) {
                    Log.e("DanmakuServiceV2", "解析弹幕历史失败: ${e.message}")
                }
            }
        }
        
        // The response is closed here whether or not the body was read or parsing failed.
        response.close()
        onComplete()
    }
}
