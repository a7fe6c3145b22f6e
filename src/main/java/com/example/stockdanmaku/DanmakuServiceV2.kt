package com.example.stockdanmaku

import android.app.Service
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import okhttp3.OkHttpClient
import okhttp3.WebSocket

// This file is an excerpt: the first of ten parts of the DanmakuServiceV2 class. It covers the
// service's start-command handling, which restores or builds the overlay, applies stored colours,
// handles channel, send and reconnect requests, and reacts to the app coming to the foreground.
// Members used here but declared in other parts:
//   private fun initDanmakuWindow()
//   private fun initFloatButton()
//   private fun generateUniqueUserId(): String
//   private fun subscribeChannel(channel: String)
//   private fun unsubscribeChannel(channel: String)
//   private fun initForegroundService()
//   fun manualReconnect()
//   internal fun runOnUiThread(action: () -> Unit)
//   private fun hideDanmakuAndButton()
//   private fun showDanmakuAndButton()
//   private fun sendDanmaku(content: String, channel: String)
class DanmakuServiceV2 : Service() {
    private lateinit var windowManager: WindowManager
    private lateinit var danmakuContainer: View
    private lateinit var danmakuText1: TextView
    private lateinit var danmakuText2: TextView
    private lateinit var floatButton: View
    private lateinit var containerParams: WindowManager.LayoutParams
    private lateinit var floatParams: WindowManager.LayoutParams
    private val danmakuList = mutableListOf<String>()
    private val danmakuCounter = mutableMapOf<String, Int>()
    private var isDanmakuShowing = true
    private var currentDanmakuColor = Color.RED
    private lateinit var okHttpClient: OkHttpClient
    private var webSocket: WebSocket? = null
    private lateinit var sharedPreferences: SharedPreferences
    private var shouldShowDanmaku = true
    private lateinit var userId: String

    private lateinit var securePrefs: SecurePrefs
    
    private var isForegroundServiceStarted = false

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            // 初始化并获取userId
            if (!this::securePrefs.isInitialized) {
                // Created once per service instance and reused on later start commands.
                securePrefs = SecurePrefs.getInstance(this)
            }

            val userIdExtra = intent?.getStringExtra("userId")
            val savedUserId = securePrefs.decodeString("user_id")

            // Order of precedence is intent extra, then the stored id, then a new id. Only a newly
            // generated id is persisted; an id passed in the intent is used for this start without
            // being saved.
            userId = if (userIdExtra != null) {
                userIdExtra // 优先使用Intent传递的userId
            } else if (savedUserId != null) {
                savedUserId // 其次使用保存的userId
            } else {
                val generatedId = generateUniqueUserId() // 最后生成新的userId
                securePrefs.encode("user_id", generatedId)
                generatedId
            }

            // 启动前台服务
            if (!isForegroundServiceStarted) {
                try {
                    initForegroundService()
                } catch (e: Exception) {
                    Log.e("DanmakuServiceV2", "onStartCommand: Failed to init foreground service: ${e.message}", e)
                }
            }

            // 判断是服务重启还是应用前台启动
            val isServiceRestart = intent == null
            // True both for an intent with no action and for a null intent, so a restart also
            // enters the block below; isServiceRestart is what tells the two apart there.
            val isAppForeground = intent?.action == null || intent?.action == "APP_FOREGROUND"
            Log.d("DanmakuServiceV2", "onStartCommand - isServiceRestart=$isServiceRestart, action=${intent?.action}")
            
            // 如果是服务重启或者是应用回到前台
            if (isServiceRestart || isAppForeground) {
                if (isServiceRestart) {
                    // 服务被系统杀死后重启，恢复UI状态
                    Log.d("DanmakuServiceV2", "服务重启，恢复UI状态")
                    // Restores the visibility saved before the kill, defaulting to shown when
                    // nothing was stored.
                    shouldShowDanmaku = sharedPreferences.getBoolean("danmaku_should_show", true)
                    isDanmakuShowing = shouldShowDanmaku
                }
                
                // 确保UI组件已创建
                if (!this::danmakuContainer.isInitialized || !this::floatButton.isInitialized) {
                    // 首次创建UI组件
                    if (android.provider.Settings.canDrawOverlays(this)) {
                        // The overlay views are built and added inside this block, so
                        // isServiceRestart is read from the value captured here.
                        runOnUiThread {
                            initDanmakuWindow()
                            initFloatButton()
                            
                            // 更新颜色设置
                            if (this::sharedPreferences.isInitialized) {
                                // Reread on every start so a colour saved while the overlay was
                                // gone is applied; the default matches the field's initial red.
                                currentDanmakuColor = sharedPreferences.getInt("danmaku_color", Color.RED)
                                if (this::danmakuText1.isInitialized) danmakuText1.setTextColor(currentDanmakuColor)
                                if (this::danmakuText2.isInitialized) danmakuText2.setTextColor(currentDanmakuColor)
                            }
                            
                            // 根据shouldShowDanmaku决定显示状态
                            if (isServiceRestart) {
                                // 服务重启时根据保存的状态决定
                                if (shouldShowDanmaku) {
                                    showDanmakuAndButton()
                                } else {
                                    hideDanmakuAndButton()
                                }
                            } else {
                                // 应用前台启动时默认显示
                                shouldShowDanmaku = true
                                isDanmakuShowing = true
                                showDanmakuAndButton()
                            }
                        }
                    } else {
                        Log.e("DanmakuServiceV2", "No overlay permission")
                        Toast.makeText(this, "需要悬浮窗权限", Toast.LENGTH_LONG).show()
                    }
                } else {
                    // UI组件已存在，需要检查是否需要重新添加
                    if (isAppForeground && !isServiceRestart) {
                        // 应用返回前台
                        runOnUiThread {
                            // 更新颜色设置
                            if (this::sharedPreferences.isInitialized) {
                                currentDanmakuColor = sharedPreferences.getInt("danmaku_color", Color.RED)
                                if (this::danmakuText1.isInitialized) danmakuText1.setTextColor(currentDanmakuColor)
                                if (this::danmakuText2.isInitialized) danmakuText2.setTextColor(currentDanmakuColor)
                            }
                            // 显示弹幕
                            shouldShowDanmaku = true
                            isDanmakuShowing = true
                            showDanmakuAndButton()
                        }
                    }
                }
            }

            // 检查是否是发送弹幕的请求
            if (intent != null && intent.action == "SEND_DANMAKU") {
                val content = intent.getStringExtra("content")
                // A send without a channel goes to "public"; a missing or empty content is
                // ignored.
                val channel = intent.getStringExtra("channel") ?: "public"
                if (content != null && content.isNotEmpty()) {
                    // 调用sendDanmaku方法
                    sendDanmaku(content, channel)
                }
            }

            // 检查是否是订阅频道的请求
            if (intent != null && intent.action == "SUBSCRIBE_CHANNEL") {
                val channel = intent.getStringExtra("channel")
                val channels = intent.getStringArrayListExtra("channels")
                // A single "channel" extra wins; the "channels" list is used only when it is
                // absent.
                if (channel != null) {
                    subscribeChannel(channel)
                } else if (channels != null && channels.isNotEmpty()) {
                    for (ch in channels) {
                        subscribeChannel(ch)
                    }
                }
            }

            // 检查是否是取消订阅频道的请求
            if (intent != null && intent.action == "UNSUBSCRIBE_CHANNEL") {
                val channel = intent.getStringExtra("channel")
                if (channel != null) {
                    unsubscribeChannel(channel)
                }
            }

            // 检查是否是手动重连的请求
            if (intent != null && intent.action == "RECONNECT") {
                Log.d("DanmakuServiceV2", "收到RECONNECT命令，手动重连WebSocket")
                manualReconnect()
            }

            // 检查是否是应用回到前台的广播
            if (intent != null && intent.action == "APP_FOREGROUND") {
                Log.d("DanmakuServiceV2", "收到APP_FOREGROUND - 应用回到前台")
                runOnUiThread {
                    try {
                        // 首先确保UI组件存在并已添加到窗口
                        if (!this::danmakuContainer.isInitialized || !this::floatButton.isInitialized) {
                            // 如果UI组件不存在，重新初始化
                            Log.d("DanmakuServiceV2", "初始化UI组件")
                            if (android.provider.Settings.canDrawOverlays(this)) {
                                initDanmakuWindow()
                                initFloatButton()
                            }
                        } else {
                            // UI组件已存在，检查是否需要重新添加到窗口
                            Log.d("DanmakuServiceV2", "检查并添加UI组件")
                            try {
                                // 添加danmakuContainer
                                if (danmakuContainer.parent == null) {
                                    Log.d("DanmakuServiceV2", "添加danmakuContainer")
                                    windowManager.addView(danmakuContainer, containerParams)
                                }
                                
                                // 添加floatButton
                                if (floatButton.parent == null) {
                                    Log.d("DanmakuServiceV2", "添加floatButton")
                                    windowManager.addView(floatButton, floatParams)
                                }
                            } catch (e: Exception) {
                                Log.e("DanmakuServiceV2", "添加UI组件失败: ${e.message}", e)
                            }
                        }
                        
                        // 设置弹幕显示为true - 但只在弹幕原本应该显示的情况下
                        if (isDanmakuShowing && this::danmakuText1.isInitialized && this::danmakuText2.isInitialized) {
                            Log.d("DanmakuServiceV2", "显示弹幕，danmakuList.size: ${danmakuList.size}")
                            
                            // 确保弹幕可见
                            shouldShowDanmaku = true
                            isDanmakuShowing = true
                            
                            // 清空计数器并显示弹幕和弹幕按钮
                            danmakuCounter.clear()
                            showDanmakuAndButton()
                        }
                    } catch (e: Exception) {
                        Log.e("DanmakuServiceV2", "APP_FOREGROUND异常: ${e.message}", e)
                    }
                }
            }
            
            // 处理应用进入后台的消息
            if (intent?.action == "APP_BACKGROUND") {
                Log.d("DanmakuServiceV2", "收到APP_BACKGROUND - 应用进入后台")
                // 不做特殊处理，保持弹幕状态
            }
        } catch (e: Exception) {
            Log.e("DanmakuServiceV2", "onStartCommand error: ${e.message}", e)
            // Toast is shown through runOnUiThread because it needs the main thread.
            runOnUiThread {
                Toast.makeText(
                    this,
                    "弹幕服务启动失败：${e.message}",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
        // START_STICKY makes the system recreate the service after it is killed and call this
        // method with a null intent, which is why a null intent is treated as a restart above.
        return START_STICKY
    }

}
