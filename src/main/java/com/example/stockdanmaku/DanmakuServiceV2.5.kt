package com.example.stockdanmaku

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log
import com.google.gson.Gson
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.WebSocket
import org.json.JSONObject

// This file shows part 5 of 10 of the DanmakuServiceV2 service class; the other parts hold its
// remaining members, including the initialisation of the fields declared here.
class DanmakuServiceV2 : Service() {

    private var isAuthenticated = false
    private var isConnected = false
    private var isForegroundServiceStarted = false
    private lateinit var okHttpClient: OkHttpClient
    private lateinit var securePrefs: SecurePrefs
    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var userId: String
    private var webSocket: WebSocket? = null
    private val subscribedChannels: MutableSet<String>
    private val NOTIFICATION_CHANNEL_ID: String
    private val NOTIFICATION_ID: Int
    
    /**
     * 生成唯一用户ID
     */
    private fun generateUniqueUserId(): String {
        // The suffix is a random value from 0 to 9999. Two ids made in the same millisecond can
        // still be equal.
        return "游客_${System.currentTimeMillis()}_${(Math.random() * 10000).toInt()}"
    }
    
    /**
     * 发送WebSocket状态广播
     */
    private fun sendWebSocketStatusBroadcast(connected: Boolean, authenticated: Boolean) {
        val intent = Intent("com.example.stockdanmaku.WEBSOCKET_STATUS").apply {
            putExtra("is_connected", connected)
            putExtra("is_authenticated", authenticated)
            // Limiting the package keeps this broadcast inside this app.
            setPackage(packageName)
        }
        sendBroadcast(intent)

        // 保存到 SharedPreferences
        sharedPreferences.edit()
            .putBoolean("ws_connected", connected)
            .putBoolean("ws_authenticated", authenticated)
            .apply()

        Log.d("DanmakuServiceV2", "发送WebSocket状态广播: connected=$connected, authenticated=$authenticated")
    }

    /**
     * 发送弹幕后通知热榜刷新
     */
    private fun notifyHotStockRefresh() {
        val intent = Intent("com.example.stockdanmaku.DANMAKU_SENT").apply {
            setPackage(packageName)
        }
        sendBroadcast(intent)
        Log.d("DanmakuServiceV2", "发送弹幕发送广播，通知热榜刷新")
    }
    
    /**
     * 通知后端用户离线
     */
    private fun notifyUserOffline() {
        // execute() blocks, so the call runs on its own thread. A missing or empty token skips the
        // request silently.
        Thread {
            try {
                val token = securePrefs.decodeString("token")
                if (token.isNullOrEmpty()) return@Thread
                
                val request = Request.Builder()
                    .url("https://service.example/api/user/logout")
                    .header("Authorization", "Bearer $token")
                    .post(
                        RequestBody.create(
                            "application/json; charset=utf-8".toMediaTypeOrNull(),
                            "{}"
                        )
                    )
                    .build()
                
                // The response is not checked, and any failure only reaches the log.
                okHttpClient.newCall(request).execute()
            } catch (e: Exception) {
                Log.e("DanmakuServiceV2", "notifyUserOffline 失败: ${e.message}")
            }
        }.start()
    }
    
    /**
     * 用户认证
     */
    private fun authenticate() {
        Log.d("DanmakuServiceV2", "准备发送认证消息，userId: $userId")
        
        val authMessage = JSONObject()
        authMessage.put("type", "auth")
        authMessage.put("userId", userId)
        
        val messageStr = authMessage.toString()
        Log.d("DanmakuServiceV2", "发送认证消息: $messageStr")
        // If webSocket is null, nothing is sent.
        webSocket?.send(messageStr)
    }
    
    /**
     * 订阅频道
     */
    private fun subscribeChannel(channel: String) {
        if (!subscribedChannels.contains(channel)) {
            // The channel is stored even while offline or unauthenticated, so resubscribeChannels
            // can send it later. It is sent right away only when both flags are true.
            subscribedChannels.add(channel)
            Log.d("DanmakuServiceV2", "订阅频道: $channel, 当前已订阅: $subscribedChannels")
            
            if (isConnected && isAuthenticated) {
                val subscribeMessage = JSONObject()
                subscribeMessage.put("type", "subscribe")
                subscribeMessage.put("channel", channel)
                webSocket?.send(subscribeMessage.toString())
                Log.d("DanmakuServiceV2", "已发送订阅请求: $channel")
            }
        } else {
            Log.d("DanmakuServiceV2", "频道已订阅: $channel")
        }
    }
    
    /**
     * 取消订阅频道
     */
    private fun unsubscribeChannel(channel: String) {
        if (subscribedChannels.contains(channel)) {
            // 不取消公共频道订阅
            if (channel != "public") {
                subscribedChannels.remove(channel)
                
                if (isConnected && isAuthenticated) {
                    val unsubscribeMessage = JSONObject()
                    unsubscribeMessage.put("type", "unsubscribe")
                    unsubscribeMessage.put("channel", channel)
                    webSocket?.send(unsubscribeMessage.toString())
                }
            }
        }
    }
    
    /**
     * 重新订阅所有频道
     */
    private fun resubscribeChannels() {
        // Unlike subscribeChannel, this checks neither flag. Every stored channel is sent,
        // including "public", which unsubscribeChannel never removes.
        for (channel in subscribedChannels) {
            val subscribeMessage = JSONObject()
            subscribeMessage.put("type", "subscribe")
            subscribeMessage.put("channel", channel)
            webSocket?.send(subscribeMessage.toString())
        }
    }
    
    /**
     * 加载自选股并订阅对应频道
     */
    private fun subscribeAllFollowStocksChannels() {
        try {
            Log.d("DanmakuServiceV2", "subscribeAllFollowStocksChannels 开始执行")
            
            // 按当前用户ID读取自选股
            val userIdFromPrefs = securePrefs.decodeString("user_id", "guest")
            val prefsName = "follow_stocks_$userIdFromPrefs"
            val sp = getSharedPreferences(prefsName, Context.MODE_PRIVATE)
            val followStocksJson = sp.getString("follow_stocks", "[]")
            
            Log.d("DanmakuServiceV2", "读取到的自选股JSON: $followStocksJson")
            
            val type = object : com.google.gson.reflect.TypeToken<List<Stock>>() {}.type
            // Gson returns null for empty input, and the elvis turns that into an empty list.
            // Malformed JSON throws and is only logged below.
            val followStocks: List<Stock> = Gson().fromJson(followStocksJson, type) ?: emptyList()
            
            Log.d("DanmakuServiceV2", "解析到 ${followStocks.size} 只自选股")
            
            followStocks.forEach { stock ->
                val stockCode = stock.code
                    .replace(Regex("^(sh|sz|bj)"), "")
                val channel = "stock:$stockCode"
                Log.d("DanmakuServiceV2", "订阅股票频道: $channel, 原代码: ${stock.code}")
                subscribeChannel(channel)
            }
        } catch (e: Exception) {
            Log.e("DanmakuServiceV2", "订阅自选股频道失败: ${e.message}", e)
        }
    }
    
    /**
     * 初始化前台服务
     */
    private fun initForegroundService() {
        val channel = NotificationChannel(
            NOTIFICATION_CHANNEL_ID,
            "弹幕服务",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "保持弹幕服务运行"
            // Once a channel id exists, creating it again keeps the user's sound and importance
            // settings.
            setSound(null, null)
            setShowBadge(false)
        }
        
        val notificationManager = getSystemService(NotificationManager::class.java)
        notificationManager.createNotificationChannel(channel)
        
        val notification = Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setContentTitle("股票弹幕")
            .setContentText("弹幕服务运行中")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setOngoing(true)
            .setPriority(Notification.PRIORITY_HIGH)
            .build()
        
        startForeground(NOTIFICATION_ID, notification)
        // The flag is set only after startForeground returns. If that call throws, the flag stays
        // false.
        isForegroundServiceStarted = true
    }
}
