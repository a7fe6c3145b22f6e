package com.example.stockdanmaku

import android.app.Service
import android.content.BroadcastReceiver
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.WebSocket

class DanmakuServiceV2 : Service() {

    /**
     * Counts reconnect attempts since the last screen-on. It drives the backoff delay in
     * scheduleReconnect.
     */
    private val reconnectAttempts = AtomicInteger(0)
    private var isReconnecting = false
    private var isDanmakuShowing = true

    private lateinit var containerParams: WindowManager.LayoutParams
    private lateinit var danmakuContainer: View
    private lateinit var danmakuScheduler: Handler
    private lateinit var danmakuText1: TextView
    private lateinit var danmakuText2: TextView
    internal lateinit var floatButton: View
    internal lateinit var floatParams: WindowManager.LayoutParams
    private lateinit var heartbeatHandler: Handler
    private lateinit var heartbeatRunnable: Runnable
    private var isAuthenticated = false
    private var isConnected = false
    internal var isDanmakuAnimating = false
    private lateinit var reconnectHandler: Handler
    private lateinit var reconnectRunnable: Runnable
    private lateinit var screenReceiver: BroadcastReceiver
    private lateinit var speedChangeReceiver: BroadcastReceiver
    private var webSocket: WebSocket? = null
    internal lateinit var windowManager: WindowManager
    internal val danmakuList = mutableListOf<String>()
    internal val danmakuCounter = mutableMapOf<String, Int>()
    private val MAX_RECONNECT_ATTEMPTS: Int
    private val DANMAKU_BASE_SPEED: Float
    /**
     * Pixels per second: DANMAKU_BASE_SPEED times the last multiplier received.
     */
    private var danmakuSpeed: Float
    private var lastKnownRotation: Int

    private fun initScreenReceiver() {
        screenReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                Log.d("DanmakuServiceV2", "收到广播: ${intent?.action}")
                when (intent?.action) {
                    Intent.ACTION_SCREEN_ON -> {
                        Log.d("DanmakuServiceV2", "ACTION_SCREEN_ON - 亮屏")
                        
                        runOnUiThread {
                            try {
                                Log.d("DanmakuServiceV2", "开始恢复UI，isDanmakuShowing: $isDanmakuShowing")
                                // Any animation was cut off while the screen was off, so the flag
                                // is cleared before new danmaku are shown.
                                isDanmakuAnimating = false // 重置动画状态
                                
                                // 检查并初始化UI组件
                                if (!::danmakuContainer.isInitialized || !::floatButton.isInitialized) {
                                    Log.d("DanmakuServiceV2", "初始化UI组件")
                                    // 确保有权限
                                    if (Settings.canDrawOverlays(context)) {
                                        // 重新创建UI
                                        initDanmakuWindow()
                                        initFloatButton()
                                    }
                                } else {
                                    // 检查并添加已有UI组件
                                    Log.d("DanmakuServiceV2", "检查并添加UI组件")
                                    try {
                                        // 检查View是否已添加到窗口
                                        val isDanmakuContainerAttached = danmakuContainer.parent != null
                                        val isFloatButtonAttached = floatButton.parent != null
                                        
                                        // 添加弹幕容器
                                        try {
                                            if (!isDanmakuContainerAttached) {
                                                Log.d("DanmakuServiceV2", "添加danmakuContainer")
                                                windowManager.addView(danmakuContainer, containerParams)
                                            }
                                            
                                            // 添加浮动按钮
                                            if (!isFloatButtonAttached) {
                                                Log.d("DanmakuServiceV2", "添加floatButton")
                                                windowManager.addView(floatButton, floatParams)
                                            }
                                        } catch (e: Exception) {
                                            Log.e("DanmakuServiceV2", "添加UI组件失败: ${e.message}", e)
                                        }
                                    } catch (e: Exception) {
                                        Log.e("DanmakuServiceV2", "添加UI组件失败: ${e.message}", e)
                                    }
                                }
                                
                                // 只在UI组件都已初始化的情况下更新它们
                                try {
                                    // 设置UI组件可见性
                                    if (::floatButton.isInitialized) {
                                        floatButton.visibility = View.VISIBLE
                                    }
                                    
                                    if (::danmakuContainer.isInitialized) {
                                        // The float button is always made visible. The container
                                        // follows isDanmakuShowing.
                                        danmakuContainer.visibility = if (isDanmakuShowing) View.VISIBLE else View.GONE
                                    }
                                    
                                    // 重置弹幕显示
                                    if (isDanmakuShowing) {
                                        // 文本视图可能尚未初始化
                                        if (::danmakuText1.isInitialized && ::danmakuText2.isInitialized) {
                                            // Texts are emptied and hidden so nothing from before
                                            // screen-off stays on screen. danmakuList is kept;
                                            // only danmakuCounter is cleared.
                                            Log.d("DanmakuServiceV2", "显示弹幕，danmakuList.size: ${danmakuList.size}")
                                            // 清除计数器
                                            danmakuCounter.clear()
                                            // 清理正在显示的弹幕
                                            danmakuText1.clearAnimation()
                                            danmakuText2.clearAnimation()
                                            danmakuText1.text = ""
                                            danmakuText2.text = ""
                                            danmakuText1.visibility = View.GONE
                                            danmakuText2.visibility = View.GONE
                                        }
                                    }
                                } catch (e: Exception) {
                                    Log.e("DanmakuServiceV2", "ACTION_SCREEN_ON异常: ${e.message}", e)
                                }
                            } catch (e: Exception) {
                                Log.e("DanmakuServiceV2", "ACTION_SCREEN_ON异常: ${e.message}", e)
                            }
                        }
                        
                        // 在这里引导WebSocket重连
                        Log.d("DanmakuServiceV2", "亮屏，重新连接WebSocket")
                        // The old socket is torn down only if one is connected. Either way the
                        // attempt count is reset and a new connection is started.
                        if (isConnected) {
                            isReconnecting = true
                            // 1000 is the WebSocket normal-closure code.
                            webSocket?.close(1000, "Screen on, reconnecting")
                            // Dropping the reference means later webSocket?. calls no longer reach
                            // the closed socket.
                            webSocket = null
                            isConnected = false
                            isAuthenticated = false
                            // The heartbeat handler may not be set yet if no connection ever got
                            // far enough.
                            if (::heartbeatHandler.isInitialized) {
                                heartbeatHandler.removeCallbacks(heartbeatRunnable)
                            }
                        }
                        // The count is reset so a failure after screen-on starts the backoff again
                        // at 5 s.
                        reconnectAttempts.set(0)
                        connectWebSocket() // 立即重连
                    }
                    Intent.ACTION_SCREEN_OFF -> {
                        Log.d("DanmakuServiceV2", "ACTION_SCREEN_OFF - 关屏")
                        
                        runOnUiThread {
                            // 隐藏UI元素
                            if (::danmakuContainer.isInitialized) {
                                danmakuContainer.visibility = View.GONE
                            }
                            if (::floatButton.isInitialized) {
                                floatButton.visibility = View.GONE
                            }
                            // 停止动画
                            isDanmakuAnimating = false
                        }
                        
                        // 清除弹幕调度
                        if (::danmakuScheduler.isInitialized) {
                            // Passing null removes every pending post and message, so no queued
                            // danmaku fires while the screen is off. This runs right away, not
                            // inside the UI block.
                            danmakuScheduler.removeCallbacksAndMessages(null)
                        }
                        
                        // 在这里引导WebSocket断开
                        Log.d("DanmakuServiceV2", "关屏，断开WebSocket")
                        if (isConnected) {
                            isReconnecting = true
                            webSocket?.close(1000, "Screen off")
                            webSocket = null
                            isConnected = false
                            isAuthenticated = false
                            if (::heartbeatHandler.isInitialized) {
                                heartbeatHandler.removeCallbacks(heartbeatRunnable)
                            }
                        }
                    }
                }
            }
        }
        
        // 注册屏幕开关广播接收器
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_SCREEN_OFF)
        }
        
        // From API 33 the export flag is passed. Not exported means only system broadcasts and
        // this app's own intents reach the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13+需要指定RECEIVER_NOT_EXPORTED或RECEIVER_EXPORTED
            registerReceiver(screenReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(screenReceiver, filter)
        }
        
        // 注册弹幕速度变更广播接收器
        speedChangeReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent != null && intent.action == "com.example.stockdanmaku.DANMAKU_SPEED_CHANGED") {
                    // If the extra is missing, the multiplier is 1.0 and the speed goes back to
                    // the base. The value is not range-checked. For example, a base of 200 px/s
                    // with 1.5 gives 300 px/s.
                    val speedMultiplier = intent.getFloatExtra("speed", 1.0f)
                    danmakuSpeed = DANMAKU_BASE_SPEED * speedMultiplier // 更新速度
                    Log.d("DanmakuServiceV2", "弹幕速度已更新: ${danmakuSpeed}px/s")
                }
            }
        }
        
        // 注册速度变更广播接收器
        val speedFilter = IntentFilter("com.example.stockdanmaku.DANMAKU_SPEED_CHANGED")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(speedChangeReceiver, speedFilter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(speedChangeReceiver, speedFilter)
        }

        // 监听WebSocket状态查询广播
        val filterStatus = IntentFilter("com.example.stockdanmaku.QUERY_WEBSOCKET_STATUS")
        val receiverStatus = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // Any intent matching the filter gets a reply with the current connection and
                // authentication flags.
                sendWebSocketStatusBroadcast(isConnected, isAuthenticated)
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiverStatus, filterStatus, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(receiverStatus, filterStatus)
        }
        
        // 监听屏幕方向变化广播
        val orientationReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent?.action == "com.example.stockdanmaku.ORIENTATION_CHANGED") {
                    Log.d("DanmakuServiceV2", "收到屏幕方向变化广播")
                    handleOrientationChange() // 重新计算弹幕区域和UI位置
                }
            }
        }
        val orientationFilter = IntentFilter("com.example.stockdanmaku.ORIENTATION_CHANGED")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(orientationReceiver, orientationFilter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(orientationReceiver, orientationFilter)
        }
        
        // 添加备用方案：通过ComponentCallbacks2确保系统级Configuration变化能被捕获
        registerComponentCallbacks(object : ComponentCallbacks2 {
            // This fires for any configuration change, not only rotation.
            override fun onConfigurationChanged(newConfig: Configuration) {
                Log.d("DanmakuServiceV2", "收到Configuration变化回调")
                handleOrientationChange()
            }
            
            override fun onLowMemory() {}
            override fun onTrimMemory(level: Int) {}
        })
        
        // 添加定时器备用方案，每500ms检查一次屏幕方向
        startOrientationCheckTimer()
    }
    
    // 定时检查屏幕方向
    private fun startOrientationCheckTimer() {
        val handler = Handler(Looper.getMainLooper())
        // The task reposts itself even after an exception, so the rotation check keeps running
        // every 500 ms. The handler is local, so nothing here removes it.
        val checkRunnable = object : Runnable {
            override fun run() {
                try {
                    // If windowManager is not set yet, this throws. The catch below takes it and
                    // the next check still runs.
                    val display = windowManager.defaultDisplay
                    val rotation = display.rotation
                    
                    // 如果方向发生变化，触发处理
                    if (rotation != lastKnownRotation) {
                        Log.d("DanmakuServiceV2", "检测到屏幕方向变化: $lastKnownRotation -> $rotation")
                        lastKnownRotation = rotation
                        handleOrientationChange()
                    }
                } catch (e: Exception) {
                    Log.e("DanmakuServiceV2", "检查屏幕方向出错: ${e.message}")
                }
                
                // 每500ms检查一次
                handler.postDelayed(this, 500)
            }
        }
        // The first check runs on a later pass of the main looper, not during this call.
        handler.post(checkRunnable)
    }
    
    // 安排下次重连（指数退避策略）
    private fun scheduleReconnect() {
        // The counter is bumped before the delay is worked out, so the first call uses attempt 1
        // and gets the 5 s base delay. The counter only goes back to zero on screen-on.
        val attempt = reconnectAttempts.incrementAndGet()
        // Drops any reconnect that is still queued, so only one reconnect is ever pending.
        reconnectHandler.removeCallbacks(reconnectRunnable)
        
        // 使用指数退避: 5s起，每次翻倍，最多60s；超过最大尝试次数后固定30s
        val delayMs = when {
            // The check uses <=, so the attempt equal to MAX_RECONNECT_ATTEMPTS still uses the
            // doubling delay. Only later attempts fall back to the fixed 30 s.
            attempt <= MAX_RECONNECT_ATTEMPTS -> {
                // 指数退避: 5秒 * 2^(attempt-1)
                val baseDelay = 5000L // 5秒基础延迟
                // Worked numbers: attempt 1 gives 5000, attempt 2 gives 10000, attempt 3 gives
                // 20000, attempt 4 gives 40000, and attempt 5 gives 80000, which is capped to
                // 60000 below.
                val exponentialDelay = baseDelay * (1L shl (attempt - 1))
                minOf(exponentialDelay, 60000L) // 最多60秒
            }
            else -> {
                // 超过最大尝试次数，使用固定延迟
                30000L // 30秒
            }
        }
        
        Log.d("DanmakuServiceV2", "scheduleReconnect: 第${attempt}次，${delayMs}ms后重连")
        reconnectHandler.postDelayed(reconnectRunnable, delayMs)
    }
}
