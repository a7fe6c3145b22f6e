package com.example.stockdanmaku

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.Toast
import java.io.IOException
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

class DanmakuServiceV2 : Service() {

    private var webSocket: WebSocket? = null
    /** WebSocket是否已连接 */
    private var isConnected = false
    /** 是否已认证 */
    private var isAuthenticated = false
    private var isReconnecting = false
    private var isConnecting = false  // 防止并发连接
    /**
     * Atomic because it is read and written from both OkHttp callback threads and the main thread.
     */
    private val reconnectAttempts = AtomicInteger(0)
    private lateinit var okHttpClient: OkHttpClient
    private val subscribedChannels: MutableSet<String> = mutableSetOf()

    private lateinit var reconnectHandler: Handler
    private lateinit var reconnectRunnable: Runnable
    private lateinit var heartbeatHandler: Handler
    private lateinit var heartbeatRunnable: Runnable
    private var lastServerHeartbeatTime = 0L  // 记录服务器最后发送心跳的时间
    private var isFirstConnection = true  // 记录是否是首次连接
    private var isDanmakuShowing = true  // 记录弹幕是否显示
    private var hasFetchedHistory = false  // 是否已成功获取过历史弹幕记录

    // 弹幕显示相关
    private lateinit var danmakuContainer: View
    lateinit var floatButton: View
    val danmakuList: MutableList<String> = ArrayList()
    val danmakuCounter: MutableMap<String, Int> = LinkedHashMap()
    var isDanmakuAnimating = false
    var hasReceivedWsDanmakuSinceReconnect = false
    private var isRestoringDanmakuState = false
    private var shouldShowDanmaku = true
    // 自己刚发送的弹幕及其待忽略的回显次数
    private val recentlySentDanmaku: MutableMap<String, Int> = mutableMapOf()
    private var savedDanmakuList: List<String> = emptyList()
    
    /**
     * 获取历史弹幕，完成后回调
     */
    private fun fetchDanmakuHistoryWithCallback(onComplete: () -> Unit) {
        val request = Request.Builder()
            .url("https://service.example/api/v2/danmaku/public/history")
            .build()
        Log.d("DanmakuServiceV2", "获取弹幕历史")
        // Set before the request is sent, so it stays true even when the request fails; the
        // 3-second check after auth_success only fetches again when this is false or the list is
        // empty.
        hasFetchedHistory = true
        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e("DanmakuServiceV2", "获取弹幕历史失败", e)
                runOnUiThread { onComplete() }
            }

            override fun onResponse(call: Call, response: Response) {
                // Only closes the body to release the connection; success and failure both end in
                // onComplete on the UI thread.
                response.close()
                runOnUiThread { onComplete() }
            }
        })
    }

    private fun connectWebSocket() {
        if (isConnecting) {
            Log.w("DanmakuServiceV2", "connectWebSocket: 已有连接正在进行中，跳过")
            return
        }
        // Cleared again in onOpen, onClosing and onFailure; if none of them runs, every later call
        // returns early at the check above.
        isConnecting = true

        // 停止待执行的重连和心跳任务
        reconnectHandler.removeCallbacks(reconnectRunnable)
        heartbeatHandler.removeCallbacks(heartbeatRunnable)

        // 如果已经有连接，先关闭
        if (webSocket != null) {
            // Setting this before close() makes the old socket's onClosing skip scheduleReconnect
            // and startDisconnectTimer, so a deliberate replacement does not start a second
            // reconnect cycle.
            isReconnecting = true
            // Code 1000 is a normal closure under the WebSocket standard.
            webSocket?.close(1000, "Reconnecting")
            webSocket = null
        }

        val request = Request.Builder()
            .url("wss://service.example/ws/v2")
            .build()

        webSocket = okHttpClient.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                isConnected = true
                // A successful open restarts the reconnect attempt count from zero.
                reconnectAttempts.set(0)
                isReconnecting = false
                isConnecting = false  // 连接成功，重置标志
                // Starts the liveness clock at open time so the heartbeat does not see a stale
                // timestamp from the last session.
                lastServerHeartbeatTime = System.currentTimeMillis()  // 重置心跳时间
                
                // 清除重连定时器
                reconnectHandler.removeCallbacks(reconnectRunnable)
                
                // 重连成功后取消断连提示定时器
                cancelDisconnectTimer()
                
                // 发送WebSocket连接状态变更广播
                sendWebSocketStatusBroadcast(true, false)
                
                // 重连后重新显示弹幕和按钮
                runOnUiThread {
                    // The first open keeps the current danmaku state; only later opens reset
                    // counters and playback.
                    if (isFirstConnection) {
                        // 首次连接成功，不重置弹幕状态，保持流畅体验
                        Log.d("DanmakuServiceV2", "onOpen: 首次连接成功，不重置弹幕状态，保持流畅体验")
                        isFirstConnection = false
                        // 确保弹幕容器和按钮是显示的
                        if (this@DanmakuServiceV2::danmakuContainer.isInitialized) {
                            danmakuContainer.visibility = View.VISIBLE
                        }
                        if (this@DanmakuServiceV2::floatButton.isInitialized) {
                            floatButton.visibility = View.VISIBLE
                        }
                    } else {
                        // 非首次连接（重连），重置状态
                        hasFetchedHistory = false  // 重连后重置标志，确保重新获取历史弹幕
                        // Nothing has arrived on the new socket yet, so this starts false for each
                        // reconnect.
                        hasReceivedWsDanmakuSinceReconnect = false  // 标记从未收到WebSocket弹幕（用于填充检测）
                        
                        // 检查弹幕是否被强制关闭（5分钟超时）或用户主动关闭
                        if (!shouldShowDanmaku) {
                            Log.d("DanmakuServiceV2", "onOpen: 5分钟超时后恢复弹幕显示")
                            // 5分钟后解除强制关闭，恢复弹幕显示
                            shouldShowDanmaku = true
                            isDanmakuShowing = true
                            // 重连后从第一条弹幕开始播放
                            isDanmakuAnimating = false
                            danmakuCounter.clear()  // 彻底丢弃旧历史弹幕计数
                            // 显示弹幕容器
                            showDanmakuAndButton()
                        } else if (isDanmakuShowing) {
                            // 弹幕已开启，重置弹幕相关状态
                            Log.d("DanmakuServiceV2", "onOpen: 弹幕已开启，检查是否需要重置")
                            
                            // 重连后清空计数器，防止旧的弹幕逻辑干扰新会话
                            danmakuCounter.clear()
                            
                            // 显示弹幕容器
                            if (this@DanmakuServiceV2::danmakuContainer.isInitialized) {
                                danmakuContainer.visibility = View.VISIBLE
                            }
                            if (this@DanmakuServiceV2::floatButton.isInitialized) {
                                floatButton.visibility = View.VISIBLE
                            }
                            
                            // 只有在没有活跃的动画循环时，才重置状态
                            // 动画正在运行、已有保存的弹幕列表或正在恢复弹幕时，不重置
                            if (!isDanmakuAnimating && savedDanmakuList.isEmpty() && !isRestoringDanmakuState) {
                                resetDanmakuState()
                            } else {
                                Log.d("DanmakuServiceV2", "onOpen: 弹幕正在播放或正在恢复中，跳过重置 (isAnimating=$isDanmakuAnimating, savedList=${savedDanmakuList.size}, restoring=$isRestoringDanmakuState)")
                            }
                        } else {
                            // 弹幕被用户主动关闭，不恢复
                            Log.d("DanmakuServiceV2", "onOpen: 用户主动关闭弹幕，不恢复")
                        }
                    }
                }
                
                // 连接成功后立即发送auth认证
                authenticate()

                // 启动心跳
                heartbeatHandler.post(heartbeatRunnable)
            }

            // Listener callbacks arrive off the main thread, so danmakuList, danmakuCounter and
            // recentlySentDanmaku are only changed inside runOnUiThread.
            override fun onMessage(webSocket: WebSocket, text: String) {
                // 收到任何消息都更新心跳时间
                lastServerHeartbeatTime = System.currentTimeMillis()
                
                Log.d("DanmakuServiceV2", "收到消息: $text")
                
                // 检查pong（服务器返回纯文本"pong"）
                if (text == "pong") {
                    // pong已收到，lastServerHeartbeatTime已更新
                    return
                }
                // 检查ping（服务器可能返回纯文本"ping"）
                if (text == "ping") {
                    Log.d("DanmakuServiceV2", "收到纯文本ping，发送pong")
                    webSocket.send("pong")
                    return
                }
                
                // A frame that fails to parse is logged and dropped; the connection stays open.
                try {
                    val json = JSONObject(text)
                    when (json.optString("type")) {
                        "danmaku" -> {
                            // 服务器数据格式: {type: "danmaku", data: {content: "..."}}
                            val dataObj = json.optJSONObject("data")
                            // optString returns "" for a missing key, so a frame without
                            // data.content or content is skipped by the empty check below.
                            val content = dataObj?.optString("content") ?: json.optString("content")
                            if (content.isNotEmpty()) {
                                // 标记收到了WebSocket弹幕（用于判断是否需要填充）
                                hasReceivedWsDanmakuSinceReconnect = true
                                // 服务器广播：不管是谁发的都显示
                                runOnUiThread {
                                    // 检查是否是自己刚发的弹幕（避免自己发的弹幕重复显示）
                                    val recentCount = recentlySentDanmaku[content]
                                    
                                    // Each echo of a self-sent danmaku uses up one pending count,
                                    // e.g. a count of 2 hides the next two identical echoes and
                                    // the third one is shown; an entry left at 0 counts as not
                                    // pending.
                                    if (recentCount != null && recentCount > 0) {
                                        // 是自己刚发的弹幕，减少计数（但不显示）
                                        recentlySentDanmaku[content] = recentCount - 1
                                        // 不显示，不统计，不加入显示列表
                                    } else {
                                        // 不是自己刚发的，正常显示和统计
                                        val newCount = (danmakuCounter[content] ?: 0) + 1
                                        danmakuCounter[content] = newCount
                                        
                                        // 加入显示列表
                                        if (!danmakuList.contains(content)) {
                                            danmakuList.add(0, content)
                                            // 只保留最新的50条
                                            if (danmakuList.size > 50) {
                                                danmakuList.removeAt(danmakuList.size - 1)
                                            }
                                        } else {
                                            // 如果已存在，移到最前面
                                            danmakuList.remove(content)
                                            danmakuList.add(0, content)
                                        }
                                    }
                                    
                                    // 更新弹幕显示
                                    updateDanmakuDisplay()
                                }
                            }
                        }
                        "auth_success" -> {
                            // 认证成功
                            isAuthenticated = true
                            
                            // 广播WebSocket状态变更
                            sendWebSocketStatusBroadcast(true, true)
                            
                            Log.d("DanmakuServiceV2", "认证成功，开始重新订阅频道: $subscribedChannels")
                            // 重连后重新订阅所有频道
                            resubscribeChannels()
                            // 订阅所有关注股票的频道
                            Log.d("DanmakuServiceV2", "准备调用subscribeAllFollowStocksChannels")
                            subscribeAllFollowStocksChannels()
                            
                            // 作为兜底，3秒后检查是否已有弹幕数据
                            Handler(Looper.getMainLooper()).postDelayed({
                                if (!hasFetchedHistory || danmakuList.isEmpty()) {
                                    Log.d("DanmakuServiceV2", "auth_success后无弹幕数据，HTTP兜底加载")
                                    fetchDanmakuData()
                                }
                            }, 3000)
                        }
                        "auth_fail" -> {
                            // 认证失败
                            isAuthenticated = false
                            
                            // 广播WebSocket状态变更
                            sendWebSocketStatusBroadcast(true, false)
                            
                            Log.e("DanmakuServiceV2", "Authentication failed")
                            runOnUiThread {
                                Toast.makeText(applicationContext, "认证失败", Toast.LENGTH_SHORT).show()
                            }
                        }
                        "ping", "pong" -> {
                            // JSON格式的心跳响应，lastServerHeartbeatTime已更新
                            if (json.optString("type") == "ping") {
                                // 服务器发送ping，我们需要回复pong（JSON格式）
                                webSocket.send("{\"type\":\"pong\"}")
                            }
                        }
                        "error" -> {
                            // 错误
                            val err = json.optString("message")
                            Log.e("DanmakuServiceV2", "Error: $err")
                            runOnUiThread {
                                Toast.makeText(applicationContext, "错误: $err", Toast.LENGTH_SHORT).show()
                                
                                // 异地登录（其他设备登录）时清除登录信息并停止服务
                                if (err.contains("其他设备登录") || err.contains("已在其他")) {
                                    Toast.makeText(applicationContext, "您的账号已在其他设备登录，服务将停止", Toast.LENGTH_LONG).show()
                                    
                                    // A failure to clear stored prefs is logged and the service
                                    // still stops.
                                    try {
                                        SecurePrefs(this@DanmakuServiceV2).clear()
                                    } catch (e: Exception) {
                                        Log.e("DanmakuServiceV2", "Failed to clear SecurePrefs", e)
                                    }
                                    
                                    // 停止服务
                                    stopSelf()
                                }
                            }
                        }
                        "subscribe_success" -> {
                            json.optString("channel")
                            // 订阅成功
                        }
                        "unsubscribe_success" -> {
                            json.optString("channel")
                            // 退订成功
                        }
                        "hot_stock_update" -> {
                            Log.d("DanmakuServiceV2", "收到热榜更新通知，发送本地广播")
                            val intent = Intent("com.example.stockdanmaku.HOT_STOCK_UPDATE")
                            // Setting the package limits delivery to receivers in this app.
                            intent.`package` = packageName
                            sendBroadcast(intent)
                        }
                    }
                } catch (e: Exception) {
                    Log.e("DanmakuServiceV2", "Error parsing message", e)
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // 记录是否是重连触发的关闭
                val wasReconnecting = isReconnecting
                
                isConnected = false
                isAuthenticated = false
                isReconnecting = false
                isConnecting = false  // 连接关闭，重置标志
                
                // 广播WebSocket状态变更
                sendWebSocketStatusBroadcast(false, false)
                
                // 清空弹幕显示，防止重叠（WebSocket关闭时清空）
                runOnUiThread {
                    // Cleared on the UI thread like every other write to the counter.
                    danmakuCounter.clear()  // 清空弹幕统计计数
                }
                
                Log.d("DanmakuServiceV2", "WebSocket V2关闭")
                
                // 停止心跳
                if (this@DanmakuServiceV2::heartbeatHandler.isInitialized) {
                    heartbeatHandler.removeCallbacks(heartbeatRunnable)
                }
                
                // 重连触发的关闭不启动重连和计时器
                if (!wasReconnecting) {
                    // 启动重连
                    scheduleReconnect()
                    // 启动5分钟计时器
                    startDisconnectTimer()
                }
            }

            // Unlike onClosing, a failure always schedules a reconnect and starts the timer.
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                Log.e("DanmakuServiceV2", "WebSocket V2 onFailure", t)
                isConnected = false
                isAuthenticated = false
                isReconnecting = false
                isConnecting = false  // 连接失败，重置标志
                
                // 广播WebSocket状态变更
                sendWebSocketStatusBroadcast(false, false)
                
                // 清空弹幕显示，防止重叠（WebSocket失败时清空）
                runOnUiThread {
                    danmakuCounter.clear()  // 清空弹幕统计计数
                }
                
                Log.e("DanmakuServiceV2", "WebSocket V2连接失败: ${t.message}")
                
                // 停止心跳
                if (this@DanmakuServiceV2::heartbeatHandler.isInitialized) {
                    heartbeatHandler.removeCallbacks(heartbeatRunnable)
                }
                
                // 启动重连
                scheduleReconnect()
                // 启动5分钟计时器（如果还没启动的话）
                startDisconnectTimer()
            }
        })
    }

}
