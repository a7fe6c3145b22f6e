/*
 * Runs a foreground service that shows two scrolling comment lines and a draggable floating button
 * as overlay windows. The comments come from a WebSocket, with HTTP used as a fallback for loading
 * history and for sending. Received and sent texts go into danmakuList and danmakuCounter on the
 * main thread. A main-looper Handler then plays them in order, alternating between two text views
 * and marking each track busy until its text has crossed the window. Socket callbacks arrive on
 * OkHttp threads and pass UI work to runOnUiThread. Heartbeat, reconnect and five-minute hide
 * timers run on the main looper.
 */
package com.example.stockdanmaku

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PixelFormat
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.TranslateAnimation
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.google.gson.Gson
import java.io.IOException
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.max
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

private const val TAG = "DanmakuServiceV2"

/**
 * The service cannot be bound because onBind returns null. It is driven by three things: onCreate,
 * which runs once before the first onStartCommand; intents delivered to onStartCommand; and the
 * broadcasts registered in initScreenReceiver. Most fields are read and written on the main
 * thread, but the WebSocket listener also writes the connection flags from OkHttp threads.
 */
class DanmakuServiceV2 : Service() {
    /**
     * Set in onCreate. Used to add, update and remove all three overlay windows: the comment
     * strip, the floating button and the input box.
     */
    private lateinit var windowManager: WindowManager
    /**
     * The overlay FrameLayout holding both text lines, built in initDanmakuWindow. Many methods
     * test isInitialized first, because this is only built when overlay permission has been
     * granted.
     */
    private lateinit var danmakuContainer: View
    /**
     * Track 1, the upper line. danmakuText2 is track 2 and sits 60 dp lower in the same container.
     * Each track plays one text at a time.
     */
    private lateinit var danmakuText1: TextView
    private lateinit var danmakuText2: TextView
    private lateinit var floatButton: View
    /**
     * Kept as a field so that drags, rotation handling and re-adding the window after screen-on
     * all reuse the same y offset and width.
     */
    private lateinit var containerParams: WindowManager.LayoutParams
    /**
     * Position of the floating button. Drags and rotation handling write x and y here and then
     * push them with updateViewLayout.
     */
    private lateinit var floatParams: WindowManager.LayoutParams
    // 弹幕列表
    // 弹幕内容本地存储，最多10条
    internal val danmakuList = mutableListOf<String>()
    // 记录每条弹幕的出现次数，用于添加数字角标
    // 弹幕计数器，key为内容，value为计数
    internal val danmakuCounter = mutableMapOf<String, Int>()
    // 弹幕显示状态，默认为显示
    // 弹幕是否显示，用于控制动画循环
    private var isDanmakuShowing = true
    // 弹幕文字颜色，默认红色
    private var currentDanmakuColor = Color.RED
    /**
     * One client shared by the WebSocket and every HTTP call. Its timeouts and 30-second ping
     * interval are set in onCreate.
     */
    private lateinit var okHttpClient: OkHttpClient
    // 用于保存WebSocket实例以便能够主动关闭连接
    private var webSocket: WebSocket? = null
    /**
     * The "danmaku_settings" file. It holds the color, speed multiplier, strip position and the
     * persisted show flag, and sendWebSocketStatusBroadcast also writes the last socket status
     * here.
     */
    private lateinit var sharedPreferences: SharedPreferences
    // 用于跟踪是否应该显示弹幕和按钮
    private var shouldShowDanmaku = false // 默认不显示弹幕
    /**
     * Resolved on every onStartCommand. authenticate and sendDanmakuViaHttp send it to the server.
     */
    private lateinit var userId: String

    /**
     * Holds user_id and the token that notifyUserOffline reads.
     */
    private lateinit var securePrefs: SecurePrefs // 持久化实例引用
    
    /**
     * Lets onStartCommand retry startForeground only if the call in onCreate threw. onDestroy
     * clears it after stopForeground.
     */
    private var isForegroundServiceStarted = false

    /**
     * Runs heartbeatRunnable every 10 seconds while a connection is up. It is stopped on close,
     * failure, screen-off and destroy.
     */
    private lateinit var heartbeatHandler: Handler
    private lateinit var heartbeatRunnable: Runnable
    /**
     * Holds at most one pending backoff attempt, because scheduleReconnect removes the old one
     * before posting.
     */
    private lateinit var reconnectHandler: Handler
    private lateinit var reconnectRunnable: Runnable
    /**
     * Fires disconnectTimerRunnable five minutes after a drop unless onOpen cancels it first.
     */
    private lateinit var disconnectTimerHandler: Handler
    private lateinit var disconnectTimerRunnable: Runnable
    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly. A listener
     * stored only in a local could be collected and stop firing.
     */
    private lateinit var sharedPreferenceChangeListener: SharedPreferences.OnSharedPreferenceChangeListener
    // V2特有的调度器
    private lateinit var danmakuScheduler: Handler
    // 新调度器的调度任务
    private lateinit var danmakuRunnable: Runnable

    /** WebSocket是否已连接 */
    private var isConnected = false
    /**
     * Refreshed on open and on every incoming message. The heartbeat compares it with
     * SERVER_HEARTBEAT_TIMEOUT.
     */
    private var lastServerHeartbeatTime = 0L  // 记录服务器最后发送心跳的时间
    /**
     * Stops startDisconnectTimer from posting a second countdown while one is pending.
     */
    private var isDisconnectTimerRunning = false
    // 禁用词检测器
    private lateinit var forbiddenWordsChecker: ForbiddenWordsChecker

    // 两行均衡交替显示，避免都挤在同一行
    private var currentIndex1 = 0  // 第1行当前索引
    /**
     * The second index is read only by the legacy showDanmaku2 path and by save/restore. The new
     * scheduler walks danmakuList with currentIndex1 alone.
     */
    private var currentIndex2 = 1  // 第2行当前索引（从1开始，与第1行错开）
    // 全局动画锁
    internal var isDanmakuAnimating = false  // 弹幕是否正在滚动

    // 轨道占用截止时间
    private var track1BusyUntil: Long = 0 // 第一条轨道占用结束时间
    /**
     * Wall-clock milliseconds until the track's current text has left the window. A value of 0, or
     * any past time, means the track is free.
     */
    private var track2BusyUntil: Long = 0 // 第二条轨道占用结束时间

    /**
     * After 60 seconds without any incoming message the heartbeat forces a reconnect. Because the
     * check runs every 10 seconds, a silent server is noticed 60 to 70 seconds after its last
     * message.
     */
    private val SERVER_HEARTBEAT_TIMEOUT = 60000L
    // 弹幕间隔，计入动画移动的距离
    private val DANMAKU_GAP = Constants.DANMAKU_GAP
    /**
     * Speed at multiplier 1.0, in pixels per second, as used by the duration formula distance /
     * speed * 1000 ms.
     */
    private val DANMAKU_BASE_SPEED = 274.0f
    /**
     * Current pixels per second: DANMAKU_BASE_SPEED times the stored or broadcast multiplier. It
     * is read when each animation starts.
     */
    private var danmakuSpeed = Constants.DANMAKU_SPEED

    /**
     * Created anew by each openDanmakuInput and removed again by hideDanmakuInput or onDestroy.
     */
    private lateinit var inputContainer: View
    private lateinit var inputParams: WindowManager.LayoutParams
    // 弹幕容器的Y坐标限制
    private var minY = 0
    /**
     * Vertical drag range for the comment strip. initDanmakuWindow and the rotation handlers
     * recompute it from the screen height.
     */
    private var maxY = 0
    // 当前屏幕宽度（横竖屏使用不同的宽度）
    private var currentDanmakuWidth = 0
    /**
     * Set to true as soon as a history request is sent. onOpen (on reconnect) and manualReconnect
     * set it back to false so history can load again.
     */
    private var hasFetchedHistory = false  // 是否已成功获取过历史弹幕记录
    /**
     * Measured once in initFloatButton. Used to keep the button fully on screen while it is
     * dragged.
     */
    private var buttonHeight = 0

    /** 是否已认证 */
    private var isAuthenticated = false
    /**
     * Marks a close that this code started, so the socket's onClosing does not treat it as a drop
     * that needs backoff and the five-minute timer.
     */
    private var isReconnecting = false
    /**
     * Set at the start of connectWebSocket and cleared by onOpen, onClosing or onFailure. While it
     * is set, further connect calls return at once.
     */
    private var isConnecting = false  // 防止并发连接
    /**
     * Atomic because it is read and written from both OkHttp callback threads and the main thread.
     * Counts reconnect attempts since the last screen-on. It drives the backoff delay in
     * scheduleReconnect.
     */
    private val reconnectAttempts = AtomicInteger(0)
    /**
     * Channels the client wants. They are kept across disconnects, and resubscribeChannels sends
     * every one of them again after each auth_success.
     */
    private val subscribedChannels: MutableSet<String> = mutableSetOf()
    /**
     * True until the first onOpen. reconnect also clears it, so every later open takes the
     * reconnect branch.
     */
    private var isFirstConnection = true  // 记录是否是首次连接
    /**
     * Cleared in onOpen on a reconnect and in manualReconnect. Set when a WebSocket danmaku
     * message with non-empty content arrives.
     */
    internal var hasReceivedWsDanmakuSinceReconnect = false
    /**
     * Set and cleared inside a single restoreDanmakuState call. onOpen also checks it before
     * resetting playback.
     */
    private var isRestoringDanmakuState = false
    // 自己刚发送的弹幕及其待忽略的回显次数
    private val recentlySentDanmaku: MutableMap<String, Int> = mutableMapOf()

    /**
     * Notification channel and id used by initForegroundService for the persistent foreground
     * notification.
     */
    private val NOTIFICATION_CHANNEL_ID = "danmaku_service"
    private val NOTIFICATION_ID = 1

    /**
     * The two receivers kept in fields so that onDestroy can unregister them.
     */
    private lateinit var screenReceiver: BroadcastReceiver
    private lateinit var speedChangeReceiver: BroadcastReceiver
    /**
     * Backoff doubles only for the first five attempts. From the sixth attempt on,
     * scheduleReconnect waits a fixed 30 seconds.
     */
    private val MAX_RECONNECT_ATTEMPTS = 5
    /**
     * Starts at 0, the rotation value of the natural orientation. On a display that is already
     * rotated, the first 500 ms poll therefore calls handleOrientationChange once.
     */
    private var lastKnownRotation = 0

    // 保存的弹幕现场
    private var savedDanmakuList = mutableListOf<String>()
    /**
     * Snapshot taken by saveDanmakuState when the user hides comments with the button.
     * restoreDanmakuState consumes it to resume at the same item.
     */
    private var savedCurrentIndex1 = 0
    private var savedCurrentIndex2 = 0
    private var savedTrack1BusyUntil: Long = 0
    private var savedTrack2BusyUntil: Long = 0
    /**
     * Copied into a separate HashMap, so badge counts that change after hiding do not alter the
     * snapshot.
     */
    private var savedDanmakuCounter: MutableMap<String, Int> = mutableMapOf()

    // 是否使用新的调度器
    private var useNewScheduler = true

    /**
     * Time of the last send that passed both checks in sendDanmaku. Rejected attempts do not
     * update it.
     */
    private var lastSendTime = 0L // 防抖：上次发送时间
    private val SEND_INTERVAL = Constants.DANMAKU_SEND_INTERVAL // 防抖间隔（毫秒）

    /**
     * Resolves userId and makes sure the service is in the foreground, then acts on the intent. A
     * null intent (a START_STICKY restart), or an action that is null or APP_FOREGROUND, rebuilds
     * or reshows the overlays. The named actions send, subscribe, unsubscribe or reconnect. One
     * intent can match several blocks: APP_FOREGROUND enters both the first block and its own
     * block, and their main-thread posts run in the order they were posted. Any exception is
     * logged and shown as a toast, and START_STICKY is returned either way.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            // 初始化并获取userId
            if (!this::securePrefs.isInitialized) {
                // Normally already set by onCreate, which runs before any onStartCommand.
                securePrefs = SecurePrefs.getInstance(this)
            }

            val userIdExtra = intent?.getStringExtra("userId")
            val savedUserId = securePrefs.decodeString("user_id")

            // A userId intent extra wins but is not saved here. Otherwise the stored id is reused.
            // Only when neither exists is a new guest id generated and saved, so later restarts
            // keep the same identity.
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
                    // onCreate already makes this call. The flag can still be false here only if
                    // that call threw, so this retries it.
                    initForegroundService()
                } catch (e: Exception) {
                    Log.e("DanmakuServiceV2", "onStartCommand: Failed to init foreground service: ${e.message}", e)
                }
            }

            // 判断是服务重启还是应用前台启动
            val isServiceRestart = intent == null
            // A null intent also has a null action, so a system restart counts as both a restart
            // and a foreground start. Where the two differ, the restart branch decides.
            val isAppForeground = intent?.action == null || intent?.action == "APP_FOREGROUND"
            Log.d("DanmakuServiceV2", "onStartCommand - isServiceRestart=$isServiceRestart, action=${intent?.action}")
            
            // 如果是服务重启或者是应用回到前台
            if (isServiceRestart || isAppForeground) {
                if (isServiceRestart) {
                    // 服务被系统杀死后重启，恢复UI状态
                    Log.d("DanmakuServiceV2", "服务重启，恢复UI状态")
                    // Brings back the show flag that showDanmakuAndButton or hideDanmakuAndButton
                    // last persisted. It defaults to shown.
                    shouldShowDanmaku = sharedPreferences.getBoolean("danmaku_should_show", true)
                    isDanmakuShowing = shouldShowDanmaku
                }
                
                // 确保UI组件已创建
                if (!this::danmakuContainer.isInitialized || !this::floatButton.isInitialized) {
                    // 首次创建UI组件
                    if (android.provider.Settings.canDrawOverlays(this)) {
                        // runOnUiThread always posts, even on the main thread. This block
                        // therefore runs after onStartCommand returns, and before the later posts
                        // from the same call.
                        runOnUiThread {
                            initDanmakuWindow()
                            initFloatButton()
                            
                            // 更新颜色设置
                            if (this::sharedPreferences.isInitialized) {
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
                                // A normal app start shows comments even if they were hidden
                                // earlier. showDanmakuAndButton also persists true.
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
                // A missing channel extra sends to "public". Empty or missing content is ignored.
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
                if (channel != null) {
                    // A single channel extra takes precedence, and the list extra is read only
                    // when it is absent. Duplicates are skipped inside subscribeChannel.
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
                // Resets the backoff and clears the list. The connection itself is retried after
                // the first backoff delay, not immediately.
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
                            // This post runs after the earlier foreground post, which has usually
                            // created the views already. This branch covers the case where that
                            // post did not create them.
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
                                    // A view that is not in a window has a null parent. Only
                                    // detached overlays are re-added, because adding a view that
                                    // is already attached throws.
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
                            // By now the earlier foreground post has usually set isDanmakuShowing
                            // to true. Clearing danmakuCounter drops old ×N badge counts before
                            // playback restarts.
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
            runOnUiThread {
                Toast.makeText(
                    this,
                    "弹幕服务启动失败：${e.message}",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, calling
        // onStartCommand with a null intent, which is the isServiceRestart case above.
        return START_STICKY
    }

    /**
     * Builds the shared client, enters the foreground, loads color and speed, creates the word
     * checker, prefs, handlers and runnables, registers the receivers and starts the first
     * connection. The handlers and runnables must exist before connectWebSocket, because its first
     * steps remove their callbacks.
     */
    override fun onCreate() {
        super.onCreate()
        Log.d("DanmakuServiceV2", "========== 服务创建 ==========")
        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager

        // pingInterval makes OkHttp send WebSocket pings every 30 seconds. If a pong does not come
        // back, the socket fails and onFailure starts backoff.
        okHttpClient = OkHttpClient.Builder()
            .readTimeout(60, java.util.concurrent.TimeUnit.SECONDS)
            .writeTimeout(60, java.util.concurrent.TimeUnit.SECONDS)
            .connectTimeout(30, java.util.concurrent.TimeUnit.SECONDS)
            .pingInterval(30, java.util.concurrent.TimeUnit.SECONDS)
            .build()

        try {
            initForegroundService()
        } catch (e: Exception) {
            Log.e("DanmakuServiceV2", "Failed to initialize foreground service: ${e.message}", e)
        }

        sharedPreferences = getSharedPreferences("danmaku_settings", Context.MODE_PRIVATE)
        currentDanmakuColor = sharedPreferences.getInt("danmaku_color", Color.RED)
        val storedSpeedMultiplier = sharedPreferences.getFloat("danmaku_speed", 1.0f)
        // Example: a stored multiplier of 1.5 gives 274 × 1.5 = 411 px/s, so every crossing takes
        // two thirds as long as at 1.0.
        danmakuSpeed = DANMAKU_BASE_SPEED * storedSpeedMultiplier

        forbiddenWordsChecker = ForbiddenWordsChecker(this)
        securePrefs = SecurePrefs.getInstance(this)

        heartbeatHandler = Handler(Looper.getMainLooper())
        heartbeatRunnable = object : Runnable {
            override fun run() {
                // Acts only while a connection is up. Any incoming message, including plain "ping"
                // or "pong", refreshes lastServerHeartbeatTime, so only complete silence triggers
                // reconnect.
                if (isConnected && webSocket != null && System.currentTimeMillis() - lastServerHeartbeatTime > SERVER_HEARTBEAT_TIMEOUT) {
                    Log.w("DanmakuServiceV2", "Server heartbeat timeout, reconnecting")
                    reconnect()
                }
                // Reposts itself every time. The chain stops only when connectWebSocket,
                // onClosing, onFailure, the screen handlers or onDestroy remove it.
                heartbeatHandler.postDelayed(this, 10000)
            }
        }

        reconnectHandler = Handler(Looper.getMainLooper())
        reconnectRunnable = object : Runnable {
            override fun run() {
                // Skips the attempt if a connection came up in the meantime. connectWebSocket also
                // returns early while another attempt is in flight.
                if (!isConnected) {
                    connectWebSocket()
                }
            }
        }

        disconnectTimerHandler = Handler(Looper.getMainLooper())
        disconnectTimerRunnable = object : Runnable {
            override fun run() {
                // Five minutes after a drop, this hides both overlays and persists the hidden
                // state through hideDanmakuAndButton. The reconnect branch of onOpen later sees
                // shouldShowDanmaku false and shows them again.
                Log.d("DanmakuServiceV2", "5分钟超时，关闭弹幕显示")
                shouldShowDanmaku = false
                isDisconnectTimerRunning = false
                runOnUiThread { hideDanmakuAndButton() }
            }
        }

        // Reacts only to "danmaku_color". updateDanmakuColor writes that key, so this listener
        // also runs after every in-service color change.
        sharedPreferenceChangeListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            when (key) {
                "danmaku_color" -> {
                    currentDanmakuColor = sharedPreferences.getInt("danmaku_color", Color.RED)
                    if (::danmakuText1.isInitialized) {
                        danmakuText1.setTextColor(currentDanmakuColor)
                    }
                    if (::danmakuText2.isInitialized) {
                        danmakuText2.setTextColor(currentDanmakuColor)
                    }
                    // Restarts playback from index 0 only when nothing is animating and both
                    // tracks are free. Otherwise the new color appears on the next text each track
                    // starts.
                    updateDanmakuDisplay()
                }
            }
        }
        sharedPreferences.registerOnSharedPreferenceChangeListener(sharedPreferenceChangeListener)

        initScreenReceiver()
        initDanmakuScheduler()

        Log.d("DanmakuServiceV2", "onCreate - 恢复弹幕显示状态")
        // The persisted flag defaults to shown. onStartCommand may override it right away on an
        // app start.
        isDanmakuShowing = sharedPreferences.getBoolean("danmaku_should_show", true)
        shouldShowDanmaku = isDanmakuShowing

        // The first connection. isFirstConnection is still true here, so onOpen will keep whatever
        // is playing.
        connectWebSocket()

        // WebSocket 10秒后仍未连接，用 HTTP 兜底加载弹幕
        android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
            // The HTTP fallback runs only if the socket is still down and nothing has been
            // received. fetchDanmakuData also skips the request if history was already requested.
            if (!isConnected && danmakuList.isEmpty()) {
                Log.w("DanmakuServiceV2", "WebSocket 10秒未连接，使用 HTTP 兜底加载弹幕")
                fetchDanmakuData()
            }
        }, 10000)
    }

    /**
     * Creates the main-looper handler and the runnable that proceedWithDanmaku reposts after each
     * item. The runnable guesses the next track from the parity of currentIndex1 (even means track
     * 1). If that track is still busy, it reposts itself for the remaining time; otherwise it
     * hands over to scheduleNextDanmaku. When the list is empty, the loop ends until
     * updateDanmakuDisplay or another restart schedules it again.
     */
    private fun initDanmakuScheduler() {
        danmakuScheduler = Handler(Looper.getMainLooper())

        danmakuRunnable = object : Runnable {
            override fun run() {
                if (danmakuList.isEmpty()) return

                val now = System.currentTimeMillis()
                val targetTrack = if (currentIndex1 % 2 == 0) 1 else 2
                val targetBusyUntil = if (targetTrack == 1) track1BusyUntil else track2BusyUntil
                val targetTrackBusy = now < targetBusyUntil

                if (targetTrackBusy) {
                    // Example: currentIndex1 = 3 points to track 2. If track 2 is busy for another
                    // 800 ms, the runnable runs again in 800 ms.
                    danmakuScheduler.postDelayed(this, targetBusyUntil - now)
                } else {
                    scheduleNextDanmaku()
                }
            }
        }
    }

    /**
     * Picks the track for danmakuList[currentIndex1], then either starts the item or waits for the
     * track. With several items, even indices use track 1 and odd indices use track 2. With one
     * item the index is always 0 by the time it is read, so this reduces to: track 1 if it is free
     * or if both tracks are busy, and track 2 only when track 1 is busy and track 2 is free.
     */
    private fun scheduleNextDanmaku() {
        if (!::danmakuText1.isInitialized || !::danmakuText2.isInitialized || danmakuList.isEmpty()) return

        val now = System.currentTimeMillis()
        val track1Busy = track1BusyUntil > now
        val track2Busy = track2BusyUntil > now

        Log.d("DanmakuServiceV2", "scheduleNextDanmaku: currentIndex1=$currentIndex1, track1BusyUntil=$track1BusyUntil, track2BusyUntil=$track2BusyUntil, now=$now, isDanmakuAnimating=$isDanmakuAnimating, size=${danmakuList.size}")

        // 索引越界保护
        if (currentIndex1 >= danmakuList.size) {
            // The index can run past the end when the list shrinks (manualReconnect clears it,
            // restore replaces it) or when a single item toggles the index to 1.
            Log.w("DanmakuServiceV2", "索引越界重置: currentIndex1=$currentIndex1 >= size=${danmakuList.size}")
            currentIndex1 = 0
        }

        val useTrack1 = if (danmakuList.size == 1) {
            !track1Busy || (track2Busy && currentIndex1 % 2 == 0)
        } else {
            currentIndex1 % 2 == 0
        }

        val targetBusy = if (useTrack1) track1Busy else track2Busy
        if (targetBusy) {
            val waitMs = max(0L, (if (useTrack1) track1BusyUntil else track2BusyUntil) - now)
            // Waits only when more than 100 ms remain, adding a 50 ms margin. Example: 800 ms left
            // gives a retry in 850 ms. With 100 ms or less left, the item starts right away even
            // though the track is still marked busy.
            if (waitMs > 100) {
                Log.d("DanmakuServiceV2", "目标轨道忙，等待 ${waitMs}ms")
                danmakuScheduler.postDelayed({
                    // The delayed retry checks the show flag and the list again, so hiding in
                    // between stops it. hideDanmakuOnly and restartDanmakuAnimation also drop it
                    // with removeCallbacksAndMessages.
                    if (isDanmakuShowing && !danmakuList.isEmpty()) {
                        scheduleNextDanmaku()
                    }
                }, waitMs + 50)
                return
            } else {
                Log.d("DanmakuServiceV2", "轨道标记忙但等待时间短，直接开始")
                proceedWithDanmaku(useTrack1, now)
                return
            }
        }

        proceedWithDanmaku(useTrack1, now)
    }

    /**
     * Starts the current item on the chosen view and schedules the runnable for the next one. The
     * crossing time follows the real text width. The spacing before the next item uses the text
     * width plus the width of five wide glyphs, so short texts still leave a visible gap. Example:
     * 200 px of text plus 180 px for the glyphs, at 274 px/s, starts the next item after 380 / 274
     * s ≈ 1386 ms.
     */
    private fun proceedWithDanmaku(useTrack1: Boolean, now: Long) {
        val screenWidth = resources.displayMetrics.widthPixels
        val danmaku = formatDanmakuContent(danmakuList[currentIndex1])
        val selectedView = if (useTrack1) danmakuText1 else danmakuText2

        selectedView.text = danmaku
        // measure(0, 0) passes UNSPECIFIED in both directions, which yields the natural
        // single-line width of the new text.
        selectedView.measure(0, 0)
        val textWidth = selectedView.measuredWidth

        // 预留矮个字符宽度，避免弹幕挤在一起
        val paint = Paint()
        paint.textSize = selectedView.textSize
        val minCharWidth = paint.measureText("你你你你你").toInt()
        val effectiveWidth = textWidth + minCharWidth

        // duration 只跟实际文字宽度算，不用预留宽度
        val duration = ((screenWidth + textWidth + DANMAKU_GAP).toFloat() / danmakuSpeed * 1000).toLong()

        // 间隔用预留宽度算，保证矮个弹幕间距足够
        val nextIndex = (currentIndex1 + 1) % danmakuList.size
        val stayDurationText = ((effectiveWidth).toFloat() / danmakuSpeed * 1000).toLong()
        // Both branches compute effectiveWidth / speed. Wrapping back to index 0 only adds a 500
        // ms floor. Example: a 100 px width at 274 px/s gives 364 ms, which is raised to 500 ms.
        val delayMs = if (nextIndex == 0) {
            Math.max(500L, (effectiveWidth.toFloat() / danmakuSpeed * 1000).toLong())
        } else {
            stayDurationText
        }

        // While this is true, updateDanmakuDisplay and resetDanmakuState do not restart from index
        // 0. This keeps a running loop from being reset by each new message.
        isDanmakuAnimating = true
        showDanmakuWithDuration(selectedView, danmaku, textWidth, screenWidth, duration)

        // With one item the index alternates between 0 and 1. The runnable reads 1 as track 2 when
        // deciding whether to wait, and the bounds guard in scheduleNextDanmaku turns it back into
        // 0 before the list is read.
        val actualNextIndex = if (danmakuList.size == 1) {
            if (currentIndex1 % 2 == 0) 1 else 0
        } else {
            nextIndex
        }

        Log.d("DanmakuServiceV2", "更新currentIndex1: $currentIndex1 -> $actualNextIndex")
        currentIndex1 = actualNextIndex
        // The loop continues only through this post. removeCallbacks(danmakuRunnable) or
        // removeCallbacksAndMessages(null) ends it.
        danmakuScheduler.postDelayed(danmakuRunnable, delayMs)
    }

    /**
     * Estimates a width from an 18 sp text size plus 10 dp of padding. Example: with a scaled
     * density of 3 the paint uses 54 px text, and 30 px is added to the measured width.
     */
    private fun measureTextWidth(text: String): Int {
        val textPaint = android.graphics.Paint()
        textPaint.textSize = 18 * resources.displayMetrics.scaledDensity
        return textPaint.measureText(text).toInt() + dpToPx(10)
    }

    /**
     * Shows the text on one track and slides it at danmakuSpeed from the window's right edge until
     * it is fully past the left edge. It records when the track becomes free again.
     */
    private fun showDanmakuWithDuration(danmakuTextView: TextView, danmaku: String, danmakuWidth: Int, screenWidth: Int, duration: Long) {
        danmakuTextView.text = danmaku
        danmakuTextView.setTextColor(currentDanmakuColor)
        danmakuTextView.visibility = android.view.View.VISIBLE

        val layoutParams = android.widget.FrameLayout.LayoutParams(
            android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
            android.widget.FrameLayout.LayoutParams.WRAP_CONTENT
        )
        danmakuTextView.layoutParams = layoutParams

        danmakuTextView.measure(
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        // Measuring and laying out here applies the new text's size before the animation starts,
        // even if the view has not yet been laid out in this pass.
        danmakuTextView.layout(0, 0, danmakuTextView.measuredWidth, danmakuTextView.measuredHeight)

        val textWidth = danmakuTextView.measuredWidth
        // Uses the overlay's own width, which creation and rotation set to the screen width. It
        // falls back to displayMetrics when that width is not a positive number.
        val windowWidth = if (::containerParams.isInitialized && containerParams.width > 0) {
            containerParams.width
        } else {
            resources.displayMetrics.widthPixels
        }

        val animation = TranslateAnimation(
            windowWidth.toFloat(),
            -textWidth.toFloat(),
            0f,
            0f
        ).apply {
            // Distance is window width + text width + DANMAKU_GAP. Example: a 1080 px window, 200
            // px of text and a gap of 120 px at 274 px/s give 1400 / 274 × 1000 ≈ 5109 ms. Because
            // the interpolator is linear, the speed stays constant across the screen.
            this.duration = ((windowWidth + textWidth + DANMAKU_GAP).toFloat() / danmakuSpeed * 1000).toLong()
            interpolator = LinearInterpolator()
        }

        val actualDuration = animation.duration
        if (danmakuTextView == danmakuText1) {
            // The track stays busy for the whole crossing, so the scheduler does not start another
            // text on the same line until this one has left. Example: a 5109 ms crossing started
            // at t keeps the track busy until t + 5109.
            track1BusyUntil = System.currentTimeMillis() + actualDuration
        } else if (::danmakuText2.isInitialized && danmakuTextView == danmakuText2) {
            track2BusyUntil = System.currentTimeMillis() + actualDuration
        }

        // 动画结束后隐藏弹幕视图
        animation.setAnimationListener(AnimationEndListener(danmakuTextView))

        danmakuTextView.startAnimation(animation)
    }

    /**
     * Builds the transparent overlay with two copies of the danmaku_window layout, the second
     * shifted 60 dp down. The overlay is sized to the screen width and placed at the saved
     * percentage of the screen height. Also sets the drag range minY..maxY and adds a vertical
     * drag listener. If adding the window fails, the failure is only logged, and the fields stay
     * set while the view stays detached.
     */
    private fun initDanmakuWindow() {
        val layoutInflater = LayoutInflater.from(this)
        
        // 创建弹幕容器
        val container = FrameLayout(this).apply {
            setBackgroundColor(Color.TRANSPARENT)
            // Lets children draw outside their bounds, so a line translated partly off its parent
            // is not cut off.
            clipChildren = false
            clipToPadding = false
        }
        danmakuContainer = container
        
        // 创建第一个弹幕TextView
        val view1 = layoutInflater.inflate(R.layout.danmaku_window, container, false)
        danmakuText1 = view1.findViewById(R.id.danmaku_text)
        danmakuText1.maxLines = 1
        danmakuText1.ellipsize = null // 禁用省略号
        val textViewContainer1 = view1 as ViewGroup
        textViewContainer1.clipChildren = false
        textViewContainer1.clipToPadding = false
        
        // 创建第二个弹幕TextView
        val view2 = layoutInflater.inflate(R.layout.danmaku_window, container, false)
        danmakuText2 = view2.findViewById(R.id.danmaku_text)
        danmakuText2.maxLines = 1
        danmakuText2.ellipsize = null // 禁用省略号
        val textViewContainer2 = view2 as ViewGroup
        textViewContainer2.clipChildren = false
        textViewContainer2.clipToPadding = false
        val layoutParams2 = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dpToPx(60) // 为第二个弹幕留出空间
        }
        textViewContainer2.layoutParams = layoutParams2
        container.addView(textViewContainer1)
        container.addView(textViewContainer2)
        
        // 设置弹幕宽度（全屏宽度）
        val screenWidth = resources.displayMetrics.widthPixels
        val screenHeight = resources.displayMetrics.heightPixels
        // Records the width that the rotation handlers keep in step with the screen.
        currentDanmakuWidth = screenWidth
        // 计算有效弹幕范围
        minY = screenHeight / 5  // 从屏幕1/5处开始
        // 弹幕区域上限：屏幕高度90%处再减去100dp
        maxY = screenHeight * 9 / 10 - dpToPx(100)
        
        // 设置弹幕窗口参数
        containerParams = WindowManager.LayoutParams(
            screenWidth,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
            PixelFormat.TRANSLUCENT
        ).apply {
            // Top-left gravity makes x and y absolute offsets from the top-left corner of the
            // screen, which the drag and clamp code relies on.
            gravity = Gravity.TOP or Gravity.LEFT
        }
        // 读取保存的弹幕位置
        val danmakuSettings = getSharedPreferences("danmaku_settings", Context.MODE_PRIVATE)
        val positionPercent = danmakuSettings.getInt("danmaku_position", 25) // 默认25%
        // Example: a 2400 px tall screen at density 3 gives a drag range of 480..1860 px, and the
        // default 25 % places the strip at y = 600. This starting y is used as is; only drags and
        // the rotation handlers clamp y to the range.
        val initialY = screenHeight * positionPercent / 100
        containerParams.y = initialY
        
        // 添加弹幕窗口触摸监听，实现拖动
        danmakuContainer.setOnTouchListener(object : View.OnTouchListener {
            private var startY = 0f
            private var startContainerY = 0
            
            // DOWN records the finger and window positions. MOVE applies the vertical finger
            // delta, clamped to minY..maxY. Returning true consumes every event, so touches on the
            // strip never reach what lies beneath.
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                when (event?.action) {
                    MotionEvent.ACTION_DOWN -> {
                        startY = event.rawY
                        startContainerY = containerParams.y
                    }
                    MotionEvent.ACTION_MOVE -> {
                        val deltaY = event.rawY - startY
                        // Example: with the window at y 600, dragging from rawY 1000 to 700 gives
                        // newY 300, which is raised to minY 480 on a 2400 px screen.
                        val newY = startContainerY + deltaY.toInt()
                        // 限制y范围在minY到maxY之间
                        containerParams.y = maxOf(minY, minOf(newY, maxY))
                        windowManager.updateViewLayout(danmakuContainer, containerParams)
                    }
                }
                return true
            }
        })
        
        // 添加弹幕窗口
        try {
            // A failed add is logged only. Visibility is set only after a successful add, and both
            // text views start hidden until showDanmakuWithDuration makes one visible.
            windowManager.addView(danmakuContainer, containerParams)
            // 直接设置可见
            danmakuContainer.visibility = View.VISIBLE
            // 同样设置子视图可见
            (danmakuText1.parent as View).visibility = View.VISIBLE
            (danmakuText2.parent as View).visibility = View.VISIBLE
            // 设置初始状态
            danmakuText1.visibility = View.GONE
            danmakuText2.visibility = View.GONE
        } catch (e: Exception) {
            Log.e("DanmakuServiceV2", "Failed to add danmaku window", e)
        }
    }

    /**
     * 初始化浮动按钮窗口。
     */
    private fun initFloatButton() {
        // Creates the floating button window with three gestures. A tap toggles the comments. A
        // drag moves the button across the screen. A press held for one second opens the input
        // box.
        val layoutInflater = LayoutInflater.from(this)
        
        // 创建浮动按钮
        floatButton = layoutInflater.inflate(R.layout.float_button, null)
        
        // 设置浮动按钮参数
        floatParams = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
            PixelFormat.TRANSLUCENT
        ).apply {
            gravity = Gravity.TOP or Gravity.LEFT
        }
        // 初始位置：距右边缘100dp，屏幕垂直居中
        val screenWidth = resources.displayMetrics.widthPixels
        val screenHeight = resources.displayMetrics.heightPixels
        // Example: a 1080 × 2400 px screen at density 3 places the button at x = 780, y = 1200.
        floatParams.x = screenWidth - dpToPx(100)
        floatParams.y = screenHeight / 2
        
        // 测量浮动按钮大小
        floatButton.measure(0, 0)
        // The button is measured before it is added, so drags can keep the whole button on screen.
        val buttonWidth = floatButton.measuredWidth
        buttonHeight = floatButton.measuredHeight

        val handler = android.os.Handler(android.os.Looper.getMainLooper())
        // Shared with the listener, so every handler sees the same drag state for the current
        // gesture.
        var isDragging = false
        floatButton.setOnTouchListener(object : View.OnTouchListener {
            private var initialX = 0
            private var initialY = 0
            private var initialTouchX = 0f
            private var initialTouchY = 0f
            // Compared as a squared distance. Example: a move of (6, 8) px gives 100, which is not
            // above 10², so the gesture is still a tap. A move of (8, 8) gives 128, which starts a
            // drag and cancels the long press.
            private val DRAG_THRESHOLD = 10
            // A long press, like a drag, marks the gesture handled, so its release is no tap.
            private val longPressRunnable = Runnable { isDragging = true; openDanmakuInput() }

            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                when (event?.action) {
                    MotionEvent.ACTION_DOWN -> {
                        initialX = floatParams.x
                        initialY = floatParams.y
                        initialTouchX = event.rawX
                        initialTouchY = event.rawY
                        isDragging = false
                        // If the finger is neither lifted nor moved past the threshold within one
                        // second, the long-press runnable opens the input box and marks the
                        // gesture handled.
                        handler.postDelayed(longPressRunnable, 1000)
                        return true
                    }
                    MotionEvent.ACTION_MOVE -> {
                        val deltaX = event.rawX - initialTouchX
                        val deltaY = event.rawY - initialTouchY
                        val movedDistance = deltaX * deltaX + deltaY * deltaY

                        if (movedDistance > DRAG_THRESHOLD * DRAG_THRESHOLD) {
                            handler.removeCallbacks(longPressRunnable)
                            isDragging = true
                        }

                        if (isDragging) {
                            floatParams.x = initialX + deltaX.toInt()
                            floatParams.y = initialY + deltaY.toInt()
                            val screenWidth = resources.displayMetrics.widthPixels
                            val screenHeight = resources.displayMetrics.heightPixels
                            // Keeps the button fully on screen. Example: on a 1080 px wide screen
                            // with a 150 px button, x stays within 0..930.
                            floatParams.x = floatParams.x.coerceIn(0, screenWidth - buttonWidth)
                            floatParams.y = floatParams.y.coerceIn(0, screenHeight - buttonHeight)
                            windowManager.updateViewLayout(floatButton, floatParams)
                        }
                        return true
                    }
                    MotionEvent.ACTION_UP -> {
                        handler.removeCallbacks(longPressRunnable)

                        // Drags already use TOP|LEFT gravity. Setting it again and updating the
                        // layout keeps the final position in place.
                        floatParams.gravity = Gravity.TOP or Gravity.LEFT
                        windowManager.updateViewLayout(floatButton, floatParams)

                        // The tap toggle runs only when neither a drag nor a long press handled the gesture.
                        if (!isDragging) {
                            // Runs only when no drag and no long press happened during this
                            // gesture.
                            performClick()
                        }
                        return true
                    }
                    MotionEvent.ACTION_CANCEL -> {
                        // A cancelled gesture only drops the pending long press and does not
                        // toggle.
                        handler.removeCallbacks(longPressRunnable)
                        return true
                    }
                }
                // Other actions, such as extra pointers, are not consumed.
                return false
            }
        })
        
        // 直接添加到窗口管理器
        try {
            windowManager.addView(floatButton, floatParams)
            floatButton.visibility = View.VISIBLE
        } catch (e: Exception) {
            Log.e("DanmakuServiceV2", "Failed to add float button", e)
        }
    }

    /**
     * Flips isDanmakuShowing. Hiding keeps the button, saves the playback position and does not
     * persist the flag. Showing restores that position (or restarts) and persists true. Any
     * exception is logged and no toast is shown.
     */
    private fun performClick() {
        try {
            isDanmakuShowing = !isDanmakuShowing

            // 更新弹幕和按钮的显示状态
            if (isDanmakuShowing) {
                showDanmakuAndButton()
            } else {
                hideDanmakuOnly()
            }

            val message = if (isDanmakuShowing) "弹幕已开启" else "弹幕已关闭"
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

        } catch (e: Exception) {
            Log.e("DanmakuServiceV2", "performClick 异常: ${e.message}", e)
        }
    }

    /**
     * 打开弹幕输入界面。
     * 该方法创建一个可输入的布局并将其添加到窗口管理器中。
     */
    private fun openDanmakuInput() {
        // Runs from the long-press runnable on the main thread. Each call inflates a new
        // input_dialog view into inputContainer.
        Log.d("DanmakuServiceV2", "打开弹幕输入框")
        val inflater = LayoutInflater.from(this)
        inputContainer = inflater.inflate(R.layout.input_dialog, null)
        
        // 获取输入框和按钮
        val inputEditText = inputContainer.findViewById<EditText>(R.id.danmaku_input)
        val sendButton = inputContainer.findViewById<LinearLayout>(R.id.send_button)
        val cancelButton = inputContainer.findViewById<LinearLayout>(R.id.close_button)
        
        // 设置发送按钮点击事件
        sendButton.setOnClickListener {
            val content = inputEditText.text.toString().trim()
            // Input is trimmed first, so whitespace-only text gets the empty-input toast instead
            // of being sent. Non-empty text goes to "public", and the box closes right after the
            // send call.
            if (content.isNotEmpty()) {
                val channel = "public"
                sendDanmaku(content, channel)
                
                // 移除输入框
                hideDanmakuInput()
                
                Toast.makeText(this, "弹幕发送成功", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, "请输入弹幕内容", Toast.LENGTH_SHORT).show()
            }
        }
        
        // 设置取消按钮点击事件
        cancelButton.setOnClickListener {
            hideDanmakuInput()
        }
        
        // 设置输入框布局参数
        val screenWidth = resources.displayMetrics.widthPixels
        val screenHeight = resources.displayMetrics.heightPixels
        // Unlike the other two overlays, this window omits FLAG_NOT_FOCUSABLE, so the EditText can
        // take focus and the keyboard. FLAG_NOT_TOUCH_MODAL lets touches outside the box reach the
        // windows below it.
        inputParams = WindowManager.LayoutParams(
            (screenWidth * 0.9).toInt(), // 输入框宽度为屏幕宽度的90%
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
            PixelFormat.TRANSLUCENT
        ).apply {
            // 将输入框放在屏幕中央
            gravity = Gravity.CENTER
        }
        
        // 初始位置放在屏幕中央
        inputParams.x = 0
        inputParams.y = 0
        
        try {
            // 添加输入框
            windowManager.addView(inputContainer, inputParams)
            inputContainer.visibility = View.VISIBLE
            // 延迟200ms后自动获取焦点并显示输入法
            inputContainer.postDelayed({
                // The 200 ms delay gives the new window time to attach before it asks for focus
                // and the keyboard.
                inputEditText.requestFocus()
                val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY)
            }, 200)
        } catch (e: Exception) {
            Log.e("DanmakuServiceV2", "添加输入框失败: ${e.message}")
        }
    }
    
    /**
     * 隐藏弹幕输入框并释放相关资源。
     */
    private fun hideDanmakuInput() {
        try {
            // Removes the view only while it is attached. A null parent means it was already
            // removed, and removing it again would throw.
            if (::inputContainer.isInitialized && inputContainer.parent != null) {
                // 隐藏输入法
                val inputMethodManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                // Hides the keyboard using the EditText's window token while the view is still
                // attached, before the window is removed.
                inputMethodManager.hideSoftInputFromWindow(inputContainer.findViewById<EditText>(R.id.danmaku_input).windowToken, 0)
                
                windowManager.removeView(inputContainer)
            }
        } catch (e: Exception) {
            Log.e("DanmakuServiceV2", "移除输入框失败: ${e.message}")
        }
    }

    /**
     * 更新当前弹幕的颜色并保存到SharedPreferences
     */
    private fun updateDanmakuColor(color: Int) {
        // Writing the key also fires sharedPreferenceChangeListener, which sets the same color
        // again and calls updateDanmakuDisplay. Both text views must exist before this is called.
        currentDanmakuColor = color
        // 保存到SharedPreferences
        sharedPreferences.edit().putInt("danmaku_color", color).apply()
        // 立即更新两个弹幕TextView的颜色
        danmakuText1.setTextColor(color)
        danmakuText2.setTextColor(color)
        Toast.makeText(this, "颜色修改成功", Toast.LENGTH_SHORT).show()
    }

    // 获取弹幕数据
    private fun fetchDanmakuData() {
        if (!hasFetchedHistory) {
            // Requests history at most once, until manualReconnect or a reconnecting onOpen clears
            // hasFetchedHistory.
            fetchDanmakuHistory()
        }
    }

    // 获取弹幕历史
    private fun fetchDanmakuHistory() {
        fetchDanmakuHistoryWithCallback { }
    }

    /**
     * 获取历史弹幕，完成后回调
     */
    private fun fetchDanmakuHistoryWithCallback(onComplete: () -> Unit) {
        val request = Request.Builder()
            .url("https://service.example/api/v2/danmaku/public/history")
            .build()
        Log.d("DanmakuServiceV2", "获取弹幕历史")
        // The flag is set before the response arrives, so fallbacks that fire during the request
        // do not send it again. The response is handed to DanmakuHistoryCallback along with this
        // service and onComplete.
        hasFetchedHistory = true
        okHttpClient.newCall(request).enqueue(DanmakuHistoryCallback(this, onComplete))
    }

    /**
     * Opens a new socket and attaches the listener that drives all connection state. Only one
     * attempt runs at a time through isConnecting, which onOpen, onClosing or onFailure clear. An
     * existing socket is first closed with isReconnecting set, so its close is not treated as a
     * drop.
     */
    private fun connectWebSocket() {
        if (isConnecting) {
            Log.w("DanmakuServiceV2", "connectWebSocket: 已有连接正在进行中，跳过")
            return
        }
        isConnecting = true

        // 停止待执行的重连和心跳任务
        reconnectHandler.removeCallbacks(reconnectRunnable)
        // Cancels any pending backoff attempt and the heartbeat chain. onOpen starts the heartbeat
        // again.
        heartbeatHandler.removeCallbacks(heartbeatRunnable)

        // 如果已经有连接，先关闭
        if (webSocket != null) {
            isReconnecting = true
            webSocket?.close(1000, "Reconnecting")
            webSocket = null
        }

        val request = Request.Builder()
            .url("wss://service.example/ws/v2")
            .build()

        // Listener callbacks run on OkHttp threads. View and list changes are therefore posted
        // through runOnUiThread, while the connection flags are written directly.
        webSocket = okHttpClient.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                isConnected = true
                // A successful open resets the backoff, so the next drop starts again at 5
                // seconds.
                reconnectAttempts.set(0)
                isReconnecting = false
                isConnecting = false  // 连接成功，重置标志
                lastServerHeartbeatTime = System.currentTimeMillis()  // 重置心跳时间
                
                // 清除重连定时器
                reconnectHandler.removeCallbacks(reconnectRunnable)
                
                // 重连成功后取消断连提示定时器
                cancelDisconnectTimer()
                
                // 发送WebSocket连接状态变更广播
                sendWebSocketStatusBroadcast(true, false)
                
                // 重连后重新显示弹幕和按钮
                runOnUiThread {
                    // The first open keeps current playback. Later opens reset the history flags
                    // and then choose between re-showing comments hidden by the timer, resetting
                    // playback that is shown but idle, and leaving comments the user hid alone.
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
                        hasReceivedWsDanmakuSinceReconnect = false  // 标记从未收到WebSocket弹幕（用于填充检测）
                        
                        // 检查弹幕是否被强制关闭（5分钟超时）或用户主动关闭
                        if (!shouldShowDanmaku) {
                            // A false shouldShowDanmaku here comes from hideDanmakuAndButton,
                            // which is called by the five-minute timer and also restores a hidden
                            // state at restart. In either case the comments are shown again.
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
                                // Resets only when no loop is running, no snapshot is waiting to
                                // be restored and no restore is in progress.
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

            // Any text refreshes the heartbeat time. A plain "pong" is dropped and a plain "ping"
            // is answered. Everything else is parsed as JSON and dispatched on its type. Parse
            // errors and unknown types are logged or ignored without further effect.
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
                
                try {
                    // Non-JSON text makes JSONObject throw. The catch below logs the error and
                    // skips the message.
                    val json = JSONObject(text)
                    when (json.optString("type")) {
                        "danmaku" -> {
                            // 服务器数据格式: {type: "danmaku", data: {content: "..."}}
                            val dataObj = json.optJSONObject("data")
                            // Reads data.content first and falls back to a top-level content
                            // field. optString yields "" when the field is missing, and empty
                            // content is ignored.
                            val content = dataObj?.optString("content") ?: json.optString("content")
                            if (content.isNotEmpty()) {
                                // 标记收到了WebSocket弹幕（用于判断是否需要填充）
                                hasReceivedWsDanmakuSinceReconnect = true
                                // 服务器广播：不管是谁发的都显示
                                runOnUiThread {
                                    // 检查是否是自己刚发的弹幕（避免自己发的弹幕重复显示）
                                    val recentCount = recentlySentDanmaku[content]
                                    
                                    // Skips echoes of this client's own sends. Example: sending
                                    // "abc" twice stores a count of 2, so the next two incoming
                                    // "abc" messages are each dropped, and the third is shown.
                                    if (recentCount != null && recentCount > 0) {
                                        // 是自己刚发的弹幕，减少计数（但不显示）
                                        recentlySentDanmaku[content] = recentCount - 1
                                        // 不显示，不统计，不加入显示列表
                                    } else {
                                        // 不是自己刚发的，正常显示和统计
                                        val newCount = (danmakuCounter[content] ?: 0) + 1
                                        // Each incoming copy adds one, and formatDanmakuContent
                                        // shows counts above 1 as a ×N badge.
                                        danmakuCounter[content] = newCount
                                        
                                        // 加入显示列表
                                        if (!danmakuList.contains(content)) {
                                            // New text goes to the front, and the oldest item is
                                            // dropped once the list passes 50. Known text moves to
                                            // the front. Example: [a, b] plus c gives [c, a, b];
                                            // then a gives [a, c, b].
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
                            
                            // First sends subscribe for every recorded channel. Then each
                            // followed-stock channel not yet in the set is added and sent right
                            // away, since the client is now authenticated.
                            Log.d("DanmakuServiceV2", "认证成功，开始重新订阅频道: $subscribedChannels")
                            // 重连后重新订阅所有频道
                            resubscribeChannels()
                            // 订阅所有关注股票的频道
                            Log.d("DanmakuServiceV2", "准备调用subscribeAllFollowStocksChannels")
                            subscribeAllFollowStocksChannels()
                            
                            // 作为兜底，3秒后检查是否已有弹幕数据
                            Handler(Looper.getMainLooper()).postDelayed({
                                // A safety net: if no history was requested or the list is still
                                // empty 3 seconds after auth, history is loaded over HTTP.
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
                            
                            // The socket stays open and there is no retry here. subscribeChannel
                            // and sendDanmaku treat the client as unauthenticated, so sends go
                            // over HTTP.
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
                                    
                                    try {
                                        // Clears the stored credentials before stopping, so
                                        // onDestroy runs afterwards and closes the socket.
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
                            // The channel value is read but not used. Subscription state is
                            // tracked only locally in subscribedChannels.
                            json.optString("channel")
                            // 订阅成功
                        }
                        "unsubscribe_success" -> {
                            json.optString("channel")
                            // 退订成功
                        }
                        "hot_stock_update" -> {
                            Log.d("DanmakuServiceV2", "收到热榜更新通知，发送本地广播")
                            // Limiting the broadcast to this app's package keeps other apps from
                            // receiving it.
                            val intent = Intent("com.example.stockdanmaku.HOT_STOCK_UPDATE")
                            intent.`package` = packageName
                            sendBroadcast(intent)
                        }
                    }
                } catch (e: Exception) {
                    Log.e("DanmakuServiceV2", "Error parsing message", e)
                }
            }

            // Runs when the server begins closing this socket. The connection is marked down, the
            // heartbeat is stopped, the status is broadcast and badge counts are cleared.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // 记录是否是重连触发的关闭
                val wasReconnecting = isReconnecting
                
                // The flag is read before it is cleared. A close started locally by
                // connectWebSocket, reconnect, the screen handlers or onDestroy had set
                // isReconnecting. Only an unexpected close starts backoff and the five-minute
                // timer.
                isConnected = false
                isAuthenticated = false
                isReconnecting = false
                isConnecting = false  // 连接关闭，重置标志
                
                // 广播WebSocket状态变更
                sendWebSocketStatusBroadcast(false, false)
                
                // 清空弹幕显示，防止重叠（WebSocket关闭时清空）
                runOnUiThread {
                    // Cleared on the main thread, where every other read and write of the counter
                    // happens.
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

            // Covers failed connects, network errors and missed pings. Unlike onClosing, it always
            // schedules a reconnect and starts the timer, whatever isReconnecting was.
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

    /**
     * 生成唯一用户ID
     */
    private fun generateUniqueUserId(): String {
        // Built from the prefix, the current milliseconds and a random number from 0 to 9999.
        return "游客_${System.currentTimeMillis()}_${(Math.random() * 10000).toInt()}"
    }
    
    /**
     * 发送WebSocket状态广播
     */
    private fun sendWebSocketStatusBroadcast(connected: Boolean, authenticated: Boolean) {
        // Tells in-app listeners the new status and also persists it under ws_connected and
        // ws_authenticated, so status can be read without waiting for a broadcast.
        val intent = Intent("com.example.stockdanmaku.WEBSOCKET_STATUS").apply {
            putExtra("is_connected", connected)
            putExtra("is_authenticated", authenticated)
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
        // Sent after a WebSocket send that returns true or a successful HTTP post.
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
        // Uses its own thread because execute blocks until the response arrives. Nothing is sent
        // when there is no token, and failures are only logged.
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
        // Sent from onOpen, right after the connection opens. The server's answer arrives as
        // auth_success or auth_fail in onMessage.
        Log.d("DanmakuServiceV2", "准备发送认证消息，userId: $userId")
        
        val authMessage = JSONObject()
        authMessage.put("type", "auth")
        authMessage.put("userId", userId)
        
        val messageStr = authMessage.toString()
        Log.d("DanmakuServiceV2", "发送认证消息: $messageStr")
        webSocket?.send(messageStr)
    }
    
    /**
     * 订阅频道
     */
    private fun subscribeChannel(channel: String) {
        // The channel is recorded even while offline. It is sent now only if the client is
        // connected and authenticated; otherwise resubscribeChannels sends it after the next
        // auth_success. A channel already in the set is not sent again here.
        if (!subscribedChannels.contains(channel)) {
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
        // "public" is never removed. Unknown channels are ignored. When offline, the channel is
        // only dropped locally, so it is left out of the next resubscribe.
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
        // Sends every recorded channel, whether or not the server already has it, because a new
        // socket starts with no subscriptions.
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
        // Reads the followed-stock list for the stored user id (or "guest") from its own prefs
        // file, parses it with Gson and subscribes one channel per stock. Any error is logged, and
        // the stocks after the failure are skipped.
        try {
            Log.d("DanmakuServiceV2", "subscribeAllFollowStocksChannels 开始执行")
            
            // 按当前用户ID读取自选股
            val userIdFromPrefs = securePrefs.decodeString("user_id", "guest")
            val prefsName = "follow_stocks_$userIdFromPrefs"
            val sp = getSharedPreferences(prefsName, Context.MODE_PRIVATE)
            val followStocksJson = sp.getString("follow_stocks", "[]")
            
            Log.d("DanmakuServiceV2", "读取到的自选股JSON: $followStocksJson")
            
            val type = object : com.google.gson.reflect.TypeToken<List<Stock>>() {}.type
            // A null result from Gson, for example for empty input, becomes an empty list.
            val followStocks: List<Stock> = Gson().fromJson(followStocksJson, type) ?: emptyList()
            
            Log.d("DanmakuServiceV2", "解析到 ${followStocks.size} 只自选股")
            
            followStocks.forEach { stock ->
                val stockCode = stock.code
                    .replace(Regex("^(sh|sz|bj)"), "")
                // Example: "sz000001" gives "stock:000001". A code without an sh, sz or bj prefix
                // is used unchanged.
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
        // Creates the notification channel, posts the ongoing notification and calls
        // startForeground. Creating a channel that already exists does not create a second one, so
        // calling this again is harmless.
        val channel = NotificationChannel(
            NOTIFICATION_CHANNEL_ID,
            "弹幕服务",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "保持弹幕服务运行"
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
        isForegroundServiceStarted = true
    }

    /**
     * Registers screen on/off, speed change, status query and rotation receivers, a configuration
     * callback, and a 500 ms rotation poll. Screen-on rebuilds the overlays and forces a fresh
     * connection; screen-off hides them and closes the socket without backoff.
     */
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
                                // Clearing the flag lets the reconnecting onOpen call
                                // resetDanmakuState, which restarts playback from index 0.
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
                                        // The button is always shown again, while the strip
                                        // follows isDanmakuShowing.
                                        danmakuContainer.visibility = if (isDanmakuShowing) View.VISIBLE else View.GONE
                                    }
                                    
                                    // 重置弹幕显示
                                    if (isDanmakuShowing) {
                                        // 文本视图可能尚未初始化
                                        if (::danmakuText1.isInitialized && ::danmakuText2.isInitialized) {
                                            // Empties both tracks and the badge counts. Playback
                                            // is started again later, when the new connection
                                            // opens.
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
                        // Runs before the posted UI restore above, because onReceive finishes
                        // before the looper runs that post. An open socket is closed with
                        // isReconnecting set, so its onClosing starts no backoff, and a new
                        // connection is opened at once.
                        if (isConnected) {
                            isReconnecting = true
                            webSocket?.close(1000, "Screen on, reconnecting")
                            webSocket = null
                            isConnected = false
                            isAuthenticated = false
                            if (::heartbeatHandler.isInitialized) {
                                heartbeatHandler.removeCallbacks(heartbeatRunnable)
                            }
                        }
                        reconnectAttempts.set(0)
                        connectWebSocket() // 立即重连
                    }
                    // Hides both overlays, drops every pending scheduler message and closes an
                    // open socket with isReconnecting set. No backoff and no five-minute timer
                    // start, so the service stays offline until screen-on.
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
        
        // Android 13 and later require an explicit export flag for runtime-registered receivers.
        // RECEIVER_NOT_EXPORTED accepts broadcasts only from this app or the system.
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
                    val speedMultiplier = intent.getFloatExtra("speed", 1.0f)
                    // Only animations started after this use the new speed. A running text keeps
                    // the duration and busy time it was given at start.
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
                // Answers any query with the current flags, using the same broadcast and
                // persistence as a real change.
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
            // The rotation broadcast, this callback and the poll can all report the same rotation.
            // restartDanmakuAnimation ignores calls made during its 300 ms restart window.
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
        // Polls the display rotation every 500 ms for the life of the looper, and calls
        // handleOrientationChange only when the value differs from lastKnownRotation.
        val handler = Handler(Looper.getMainLooper())
        val checkRunnable = object : Runnable {
            override fun run() {
                try {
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
        handler.post(checkRunnable)
    }
    
    // 安排下次重连（指数退避策略）
    private fun scheduleReconnect() {
        // Each call increments the attempt count and replaces any pending attempt. Delays for
        // attempts 1 to 5 are 5, 10, 20, 40 and 60 s; attempt 5 would be 80 s but is capped at 60
        // s. Attempt 6 and later wait 30 s each. onOpen and screen-on reset the count.
        val attempt = reconnectAttempts.incrementAndGet()
        reconnectHandler.removeCallbacks(reconnectRunnable)
        
        // 使用指数退避: 5s起，每次翻倍，最多60s；超过最大尝试次数后固定30s
        val delayMs = when {
            attempt <= MAX_RECONNECT_ATTEMPTS -> {
                // 指数退避: 5秒 * 2^(attempt-1)
                val baseDelay = 5000L // 5秒基础延迟
                // Example: attempt 3 gives 5000 × (1 shl 2) = 20000 ms.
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

    // 重新连接WebSocket
    fun manualReconnect() {
        // Resets the attempt count, so the reconnect call below waits the first backoff step of 5
        // seconds. It clears the list and badge counts on the main thread and re-shows comments
        // that the timer hid.
        Log.d(TAG, "手动重连WebSocket")
        // 重置重连尝试次数
        reconnectAttempts.set(0)
        hasFetchedHistory = false
        hasReceivedWsDanmakuSinceReconnect = false
        Log.d(TAG, "已重置hasFetchedHistory=false，准备重新加载历史弹幕")
        
        // 检查是否之前已经隐藏了弹幕和按钮，如果是，则重新显示
        runOnUiThread {
            if (!shouldShowDanmaku) {
                Log.d(TAG, "手动重连：恢复弹幕和按钮显示")
                shouldShowDanmaku = true
                isDanmakuShowing = true
                if (::danmakuContainer.isInitialized) {
                    danmakuContainer.visibility = View.VISIBLE
                }
                if (::floatButton.isInitialized) {
                    floatButton.visibility = View.VISIBLE
                }
            }
            // 清空弹幕列表，准备重新加载历史弹幕
            danmakuCounter.clear()
            danmakuList.clear()
            Log.d(TAG, "已清空danmakuList，准备重新加载历史弹幕")
        }
        
        reconnect()
    }

    fun isWebSocketConnected(): Boolean {
        // Reflects only the flag, which onOpen sets and closes or failures clear.
        return isConnected
    }

    // 重连WebSocket
    private fun reconnect() {
        // 重新连接时也设置为false
        isFirstConnection = false
        // isReconnecting is set before the close, so the old socket's onClosing does not schedule
        // another attempt. onFailure, if it fires, still does.
        isReconnecting = true
        // 清理重连任务
        reconnectHandler.removeCallbacks(reconnectRunnable)

        // 关闭现有连接
        webSocket?.close(1000, "Reconnecting")
        webSocket = null
        isConnected = false
        isAuthenticated = false

        // 计划重连
        scheduleReconnect()
    }

    internal fun runOnUiThread(action: () -> Unit) {
        // Always posts to the main looper, even when already on it. The action runs after the
        // current work finishes, in the order of posting.
        Handler(Looper.getMainLooper()).post(action)
    }

    internal fun dpToPx(dp: Int): Int {
        // Truncates toward zero. Example: density 2.75 turns 100 dp into 275 px, and 10 dp into 27
        // px.
        return (dp * resources.displayMetrics.density).toInt()
    }

    // 启动5分钟断开连接倒计时
    private fun startDisconnectTimer() {
        // The flag keeps a second drop from restarting the five-minute countdown, so it counts
        // from the first drop.
        if (isDisconnectTimerRunning) {
            Log.d(TAG, "5分钟倒计时已在运行中")
            return
        }

        Log.d(TAG, "启动5分钟断开连接倒计时")
        isDisconnectTimerRunning = true

        // 5分钟后断开连接
        disconnectTimerHandler.postDelayed(disconnectTimerRunnable, 300000)
    }

    // 取消5分钟倒计时
    private fun cancelDisconnectTimer() {
        // Only acts when a countdown is pending, so calling it on every open is harmless.
        if (isDisconnectTimerRunning) {
            Log.d(TAG, "取消5分钟断开连接倒计时")
            isDisconnectTimerRunning = false
            disconnectTimerHandler.removeCallbacks(disconnectTimerRunnable)
        }
    }

    // 仅隐藏弹幕但保留按钮
    private fun hideDanmakuOnly() {
        // Triggered by a tap on the button. It saves the playback position, hides the strip and
        // stops every scheduled step and animation, but leaves the button and the persisted flag
        // alone.
        try {
            Log.d(TAG, "仅隐藏弹幕，保留按钮")
            
            // 更新状态
            isDanmakuShowing = false
            isDanmakuAnimating = false
            
            // 保存弹幕现场状态
            saveDanmakuState()
            
            // 隐藏弹幕，但保留按钮
            if (::danmakuContainer.isInitialized) {
                danmakuContainer.visibility = View.GONE
            }
            
            // 停止所有弹幕动画
            if (::danmakuScheduler.isInitialized) {
                danmakuScheduler.removeCallbacksAndMessages(null)
            }
            if (::danmakuText1.isInitialized) {
                danmakuText1.clearAnimation()
                danmakuText1.visibility = View.GONE
            }
            if (::danmakuText2.isInitialized) {
                danmakuText2.clearAnimation()
                danmakuText2.visibility = View.GONE
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "hideDanmakuOnly 异常: ${e.message}", e)
        }
    }
    
    // 保存弹幕现场状态（不清空内容）
    private fun saveDanmakuState() {
        // Copies the list and badge map so later additions do not change the snapshot. Track times
        // are copied too, but restoreDanmakuState sets them to zero.
        Log.d(TAG, "保存弹幕现场状态: currentIndex1=$currentIndex1")
        
        // 保存弹幕列表和轨道状态
        savedDanmakuList = danmakuList.toMutableList()
        savedCurrentIndex1 = currentIndex1
        savedCurrentIndex2 = currentIndex2
        savedTrack1BusyUntil = track1BusyUntil
        savedTrack2BusyUntil = track2BusyUntil
        
        // 保存其他状态
        savedDanmakuCounter = HashMap(danmakuCounter)
    }
    
    // 隐藏弹幕和按钮
    private fun hideDanmakuAndButton() {
        // Persists false, so a restart keeps both overlays hidden. Only danmakuRunnable is
        // removed, and a delayed retry posted as a lambda by scheduleNextDanmaku stops itself on
        // its visibility check.
        Log.d(TAG, "隐藏弹幕和按钮")
        
        // 更新状态
        // 设置应该不显示弹幕和按钮的标志
        shouldShowDanmaku = false
        isDanmakuShowing = false
        isDanmakuAnimating = false
        
        // 保存状态到SharedPreferences
        sharedPreferences.edit().putBoolean("danmaku_should_show", false).apply()
        
        // 隐藏弹幕容器
        if (::danmakuContainer.isInitialized) {
            danmakuContainer.visibility = View.GONE
        }
        
        // 隐藏浮标按钮
        if (::floatButton.isInitialized) {
            floatButton.visibility = View.GONE
        }
        
        // 移除弹幕调度回调
        danmakuScheduler.removeCallbacks(danmakuRunnable)
    }
    
    // 显示弹幕和按钮
    private fun showDanmakuAndButton() {
        // Persists true, shows both overlays, then resumes the saved snapshot. If there is none,
        // it falls back to resetDanmakuState.
        Log.d(TAG, "显示弹幕和按钮")
        
        // 更新状态
        // 设置应该显示弹幕和按钮的标志
        shouldShowDanmaku = true
        isDanmakuShowing = true
        
        // 保存状态到SharedPreferences
        sharedPreferences.edit().putBoolean("danmaku_should_show", true).apply()
        
        // 显示弹幕容器
        if (::danmakuContainer.isInitialized) {
            danmakuContainer.visibility = View.VISIBLE
        }
        
        // 显示浮标按钮
        if (::floatButton.isInitialized) {
            floatButton.visibility = View.VISIBLE
        }
        
        // 尝试恢复保存的弹幕状态
        if (!restoreDanmakuState()) {
            // 如果没有保存的现场状态，使用重置逻辑
            resetDanmakuState()
        }
    }
    
    // 恢复弹幕现场状态
    private fun restoreDanmakuState(): Boolean {
        // Returns false only when there is no snapshot, which tells showDanmakuAndButton to reset
        // instead. It consumes the snapshot, restores the list, index and badge counts, frees both
        // tracks so the first item can start at once, and restarts the scheduler.
        if (savedDanmakuList.isEmpty()) {
            Log.d(TAG, "没有保存的弹幕现场，使用重置逻辑")
            return false
        }
        
        // 防止重复调用
        if (isRestoringDanmakuState) {
            Log.d(TAG, "正在恢复弹幕状态，跳过重复调用")
            return true
        }
        
        // The flag is set and cleared within this call. It blocks only nested calls made while
        // this one runs, and onOpen's reset check reads it.
        isRestoringDanmakuState = true
        
        Log.d(TAG, "恢复弹幕现场状态: savedCurrentIndex1=$savedCurrentIndex1, savedList.size=${savedDanmakuList.size}")
        
        // 立即复制并清空保存的状态，防止重复调用
        val tempDanmakuList = savedDanmakuList.toMutableList()
        val tempCurrentIndex1 = savedCurrentIndex1
        val tempCurrentIndex2 = savedCurrentIndex2
        val tempCounterMap = HashMap(savedDanmakuCounter)
        
        // 清空保存状态，防止重复使用
        savedDanmakuList.clear()
        // The saved list is emptied so later show calls do not restore the same snapshot twice.
        // The saved index and map stay but are overwritten by the next save.
        savedTrack1BusyUntil = 0
        savedTrack2BusyUntil = 0
        
        // 恢复弹幕列表和轨道状态
        danmakuList.clear()
        danmakuList.addAll(tempDanmakuList)
        currentIndex1 = tempCurrentIndex1
        currentIndex2 = tempCurrentIndex2
        // 清空时间状态，让弹幕可以立即继续显示
        track1BusyUntil = 0
        // Zeroing the times lets scheduleNextDanmaku start the restored item without waiting for
        // animations that clearAnimation elsewhere has already stopped.
        track2BusyUntil = 0
        
        // 恢复其他状态
        danmakuCounter.clear()
        danmakuCounter.putAll(tempCounterMap)
        
        // 清空界面
        danmakuText1.text = ""
        danmakuText2.text = ""
        danmakuText1.visibility = View.GONE
        danmakuText2.visibility = View.GONE
        
        // 确保恢复的索引不会越界
        if (currentIndex1 >= danmakuList.size) {
            Log.w(TAG, "恢复时索引越界，重置为0")
            // The restored list can be shorter than the saved index; for example, a one-item list
            // leaves the index toggled to 1.
            currentIndex1 = 0
        }
        
        // 继续播放弹幕
        if (useNewScheduler) {
            // 清除所有现有的调度任务，避免多次调用
            danmakuScheduler.removeCallbacksAndMessages(null)
            // Marked as animating before scheduling, so updateDanmakuDisplay calls that arrive
            // during restore do not reset to index 0.
            isDanmakuAnimating = true
            if (isDanmakuShowing && danmakuList.isNotEmpty()) {
                Log.d(TAG, "开始调度弹幕动画")
                scheduleNextDanmaku()
            }
        } else {
            updateDanmakuDisplay()
        }
        
        // 重置恢复状态标志
        isRestoringDanmakuState = false
        
        // Returns true even if nothing could be scheduled, for example while hidden, so
        // showDanmakuAndButton does not also reset.
        return true
    }

    /**
     * Called from the rotation broadcast, the configuration callback and the poll. Landscape and
     * portrait get the same treatment: the strip width follows the screen, y is clamped to the new
     * range, the button moves to its default spot, and playback restarts.
     */
    private fun handleOrientationChange() {
        Log.d("DanmakuServiceV2", "屏幕方向变化，重新调整布局")

        val newRotation = windowManager.defaultDisplay.rotation
        val isLandscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

        Log.d("DanmakuServiceV2", "当前旋转: $newRotation, 是否横屏: $isLandscape")

        val displayMetrics = resources.displayMetrics
        val realScreenWidth = displayMetrics.widthPixels
        val realScreenHeight = displayMetrics.heightPixels

        if (isLandscape) {
            // 横屏：直接使用 displayMetrics 的宽度
            Log.d("DanmakuServiceV2", "横屏 - 直接使用 screenWidth: $realScreenWidth")
            currentDanmakuWidth = realScreenWidth

            // 悬浮窗容器也需要更新
            if (::containerParams.isInitialized && ::danmakuContainer.isInitialized) {
                // Example: turning a 1080 × 2400 px screen to 2400 × 1080 widens the strip to 2400
                // px and gives a y range of 216..672 px at density 3. A y of 1000 is lowered to
                // 672.
                containerParams.width = realScreenWidth

                // 更新Y坐标限制
                minY = realScreenHeight / 5
                maxY = realScreenHeight * 9 / 10 - dpToPx(100)

                if (containerParams.y < minY) {
                    containerParams.y = minY
                } else if (containerParams.y > maxY) {
                    containerParams.y = maxY
                }
                windowManager.updateViewLayout(danmakuContainer, containerParams)
            }

            // 更新浮标位置
            if (::floatParams.isInitialized && ::floatButton.isInitialized) {
                // Any dragged position is replaced by the default spot, 100 dp in from the right
                // edge and centred vertically.
                floatParams.x = realScreenWidth - dpToPx(100)
                floatParams.y = realScreenHeight / 2
                windowManager.updateViewLayout(floatButton, floatParams)
            }

            // 重新启动弹幕动画以适应新的宽度
            if (isDanmakuShowing && danmakuList.isNotEmpty()) {
                restartDanmakuAnimation()
            }
        } else {
            updateLayoutForPortrait(realScreenWidth, realScreenHeight)
        }
    }

    // 重启弹幕动画的辅助方法，带防重入标记和异常保护
    private var isRestarting = false

    /**
     * Stops everything, frees both tracks and resets both indices, then starts again from index 0
     * after 300 ms. The isRestarting flag makes calls during that window return immediately. It is
     * released in finally, or in the catch if setup throws.
     */
    private fun restartDanmakuAnimation() {
        if (isRestarting) {
            Log.d("DanmakuServiceV2", "正在重启弹幕动画，跳过重复调用")
            return
        }
        isRestarting = true

        try {
            // 取消正在运行的调度
            danmakuScheduler.removeCallbacks(danmakuRunnable)
            // 清除所有延迟消息
            danmakuScheduler.removeCallbacksAndMessages(null)
            // 取消当前动画
            danmakuText1.clearAnimation()
            danmakuText2.clearAnimation()
            // 重置TextView状态
            danmakuText1.visibility = View.GONE
            danmakuText2.visibility = View.GONE

            // 重置所有轨道的占用时间戳
            track1BusyUntil = 0
            track2BusyUntil = 0

            Log.d("DanmakuServiceV2", "restartDanmakuAnimation重置currentIndex1=0")
            currentIndex1 = 0
            currentIndex2 = 1
            isDanmakuAnimating = false

            // 延迟300ms再重新开始
            danmakuContainer.postDelayed({
                // Checks the show flag and the list again after the delay, since the user may have
                // hidden comments or the list may have been cleared in the meantime.
                try {
                    if (isDanmakuShowing && danmakuList.isNotEmpty()) {
                        isDanmakuAnimating = true
                        scheduleNextDanmaku()
                    }
                } finally {
                    isRestarting = false
                }
            }, 300)

            Log.d("DanmakuServiceV2", "弹幕动画已重新启动以适应新屏幕")
        } catch (e: Exception) {
            isRestarting = false
            Log.e("DanmakuServiceV2", "restartDanmakuAnimation 异常: ${e.message}", e)
        }
    }

    /**
     * Same steps as the landscape branch of handleOrientationChange, taking the current screen
     * size as parameters.
     */
    private fun updateLayoutForPortrait(screenWidth: Int, screenHeight: Int) {
        Log.d("DanmakuServiceV2", "更新竖屏布局")

        // 更新弹幕显示区域宽度
        currentDanmakuWidth = screenWidth
        if (::containerParams.isInitialized && ::danmakuContainer.isInitialized) {
            containerParams.width = screenWidth
            // 更新Y坐标限制
            minY = screenHeight / 5
            maxY = screenHeight * 9 / 10 - dpToPx(100)
            // 确保容器Y坐标在限制范围内
            if (containerParams.y < minY) {
                containerParams.y = minY
            } else if (containerParams.y > maxY) {
                containerParams.y = maxY
            }
            windowManager.updateViewLayout(danmakuContainer, containerParams)
        }

        // 更新浮标位置
        if (::floatParams.isInitialized && ::floatButton.isInitialized) {
            floatParams.x = screenWidth - dpToPx(100)
            floatParams.y = screenHeight / 2
            windowManager.updateViewLayout(floatButton, floatParams)
        }

        // 重新启动弹幕动画
        if (isDanmakuShowing && danmakuList.isNotEmpty()) {
            restartDanmakuAnimation()

            Log.d("DanmakuServiceV2", "竖屏布局已更新: width=$screenWidth, height=$screenHeight，弹幕已重启")
        }
    }

    /**
     * Runs the text through EmojiCompatHelper, then appends a ×N badge using the count stored
     * under the original text. Example: "abc" received three times is shown as "abc ×3"; text with
     * no count, or a count of 1, is shown plain.
     */
    private fun formatDanmakuContent(content: String): String {
        // 先处理 emoji
        val emojiProcessed = EmojiCompatHelper.processDanmakuContent(content)
        // 获取弹幕出现次数，默认1次
        val count = danmakuCounter[content] ?: 1
        // 如果出现过多次（count > 1），添加数字角标显示
        return if (count > 1) {
            "$emojiProcessed ×$count"
        } else {
            emojiProcessed
        }
    }

    /**
     * The older per-track loop. It returns at once while useNewScheduler is true. Otherwise it
     * plays even indices on track 1, each animation end schedules the next after 50 ms, and an
     * exception retries after 100 ms.
     */
    private fun showDanmaku1() {
        if (useNewScheduler) {
            return // 使用新调度逻辑时不调用旧的
        }
        if (!::danmakuText1.isInitialized || danmakuList.isEmpty()) return

        try {
            val screenWidth = resources.displayMetrics.widthPixels

            // 第1位、第3位、第5位...（currentIndex1 每次增加 2）
            if (currentIndex1 >= danmakuList.size) {
                Log.w("DanmakuServiceV2", "showDanmaku1索引越界重置: currentIndex1=$currentIndex1 >= size=${danmakuList.size}")
                currentIndex1 = 0
            }
            val content = danmakuList[currentIndex1]
            val displayText = formatDanmakuContent(content)
            danmakuText1.text = displayText
            danmakuText1.setTextColor(currentDanmakuColor)
            danmakuText1.visibility = View.VISIBLE

            // 索引循环递增（步长2：0,2,4,6... 自动循环）
            currentIndex1 += 2
            // Steps through even indices and wraps to 0. Example: with 5 items, track 1 plays 0,
            // 2, 4, 0, …
            if (currentIndex1 >= danmakuList.size) {
                Log.d("DanmakuServiceV2", "showDanmaku1循环重置currentIndex1=0")
                currentIndex1 = 0
            }

            // 测量文字宽度
            val paint = Paint()
            paint.textSize = danmakuText1.textSize
            val baseTextWidth = paint.measureText(displayText).toInt()
            val textWidth = baseTextWidth + danmakuText1.paddingLeft + danmakuText1.paddingRight

            val totalDistance = screenWidth + textWidth + DANMAKU_GAP

            // Uses the same distance formula as showDanmakuWithDuration but with the screen width.
            // The measured width includes the view's horizontal padding.
            val duration = (totalDistance / danmakuSpeed * 1000).toLong()

            danmakuText1.clearAnimation()
            val animation = TranslateAnimation(screenWidth.toFloat(), -textWidth.toFloat(), 0f, 0f)
            animation.duration = duration
            animation.interpolator = LinearInterpolator()
            animation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {}
                override fun onAnimationEnd(animation: Animation) {
                    danmakuText1.visibility = View.GONE
                    danmakuText1.clearAnimation()
                    danmakuText1.postDelayed({ showDanmaku1() }, 50)
                }
                override fun onAnimationRepeat(animation: Animation) {}
            })

            danmakuText1.startAnimation(animation)
        } catch (e: Exception) {
            danmakuText1.postDelayed({ showDanmaku1() }, 100)
        }
    }

    /**
     * 显示第二条弹幕
     */
    private fun showDanmaku2() {
        // 如果使用新的DanmakuScheduler，则不执行此方法
        if (useNewScheduler) {
            return
        }

        // 检查danmakuText2是否已初始化以及danmakuList是否有内容
        if (!::danmakuText2.isInitialized || danmakuList.isEmpty()) {
            return
        }

        try {
            val screenWidth = resources.displayMetrics.widthPixels
            // Steps through odd indices, wrapping to 1, or to 0 when the list has a single item.
            // Example: with 4 items, track 2 plays 1, 3, 1, …
            if (currentIndex2 >= danmakuList.size) {
                currentIndex2 = if (danmakuList.size > 1) 1 else 0
            }
            val content = danmakuList[currentIndex2]
            val displayContent = formatDanmakuContent(content)
            danmakuText2.text = displayContent
            danmakuText2.setTextColor(currentDanmakuColor)
            danmakuText2.visibility = View.VISIBLE

            // 第二条轨道隔条取弹幕
            currentIndex2 += 2
            if (currentIndex2 >= danmakuList.size) {
                currentIndex2 = if (danmakuList.size > 1) 1 else 0
            }

            // 根据文字宽度计算动画时长
            val paint = Paint()
            paint.textSize = danmakuText2.textSize
            val textWidth = paint.measureText(content).toInt() +
                danmakuText2.paddingLeft + danmakuText2.paddingRight
            val duration = ((screenWidth + textWidth + DANMAKU_GAP) / danmakuSpeed * 1000).toLong()

            danmakuText2.clearAnimation()
            val animation = TranslateAnimation(screenWidth.toFloat(), -textWidth.toFloat(), 0f, 0f)
            animation.duration = duration
            animation.interpolator = LinearInterpolator()
            animation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) {}

                override fun onAnimationEnd(animation: Animation?) {
                    danmakuText2.visibility = View.GONE
                    danmakuText2.clearAnimation()
                    danmakuText2.postDelayed({
                        showDanmaku2()
                    }, 50)
                }

                override fun onAnimationRepeat(animation: Animation?) {}
            })
            danmakuText2.startAnimation(animation)
        } catch (e: Exception) {
            // 确保出现异常时也能继续尝试显示弹幕
            danmakuText2.postDelayed({ showDanmaku2() }, 100)
        }
    }

    /**
     * Trims the text to 30 characters, rejects it if sent too soon or if it contains forbidden
     * words, then adds it to the local list on the main thread and sends it. The WebSocket is used
     * when connected and authenticated, with HTTP as the fallback. The echo counter is raised
     * either way, so the server's broadcast copy is not shown twice.
     */
    private fun sendDanmaku(content: String, channel: String = "public") {
        // 限制输入长度
        val limitedContent = if (content.length > 30) {
            // Length counts UTF-16 units. Example: 45 characters become the first 30, and a
            // character outside the BMP takes two of them.
            content.substring(0, 30)
        } else {
            content
        }
        
        // The debounce uses lastSendTime, which is updated only after both checks pass. Example:
        // with a 3000 ms interval, a send at t+2000 is refused and a send at t+3000 is accepted.
        val currentTime = System.currentTimeMillis()
        
        // 检查防抖
        if (currentTime - lastSendTime < SEND_INTERVAL) {
            danmakuText1.post {
                android.widget.Toast.makeText(
                    this,
                    "发送过于频繁，请稍后再试",
                    android.widget.Toast.LENGTH_SHORT
                ).show()
            }
            return
        }

        // 检查禁用词
        if (forbiddenWordsChecker.containsForbiddenWords(limitedContent)) {
            danmakuText1.post {
                android.widget.Toast.makeText(
                    this,
                    "弹幕内容包含违规词汇",
                    android.widget.Toast.LENGTH_SHORT
                ).show()
            }
            return
        }

        lastSendTime = currentTime

        // 将弹幕添加到列表
        danmakuText1.post {
            // 增加弹幕计数器
            danmakuCounter[limitedContent] = (danmakuCounter[limitedContent] ?: 0) + 1
            // The local list is capped at 10, unlike the 50 kept for incoming messages. A new text
            // is added to the front after the last item is dropped from a full list; a known text
            // moves to the front.
            if (!danmakuList.contains(limitedContent)) {
                // 如果列表已满，移除最旧的一条
                if (danmakuList.size >= 10) {
                    danmakuList.removeAt(danmakuList.size - 1)
                }
                // 添加到最前面
                danmakuList.add(0, limitedContent)
            } else {
                // 如果已存在，则移动到最前面
                danmakuList.remove(limitedContent)
                danmakuList.add(0, limitedContent)
            }
            // 记录最近发送的次数
            recentlySentDanmaku[limitedContent] = (recentlySentDanmaku[limitedContent] ?: 0) + 1
            // 重置索引，并立即更新显示
            Log.d("DanmakuServiceV2", "sendDanmaku重置currentIndex1=0")
            // The index is reset to 0, but updateDanmakuDisplay restarts from the new front item
            // only when no loop is running and both tracks are free.
            currentIndex1 = 0
            currentIndex2 = 1
            // 立即更新弹幕显示
            updateDanmakuDisplay()
        }

        Log.d("DanmakuServiceV2", "sendDanmaku - isConnected: $isConnected, isAuthenticated: $isAuthenticated, webSocket: $webSocket")
        
        // Needs both a live socket and completed auth. Otherwise the text goes over HTTP with
        // userId in the body.
        if (isConnected && isAuthenticated && webSocket != null) {
            // 通过WebSocket发送弹幕
            Log.d("DanmakuServiceV2", "通过WebSocket发送弹幕到频道 $channel: $limitedContent")
            val danmakuMessage = org.json.JSONObject().apply {
                put("type", "danmaku")
                put("content", limitedContent)
                put("channel", channel)
            }
            val messageText = danmakuMessage.toString()
            Log.d("DanmakuServiceV2", "WebSocket发送消息: $messageText")
            // OkHttp's send returns false when the socket is closing or its outgoing queue is
            // full. The same text is then posted over HTTP.
            val sent = webSocket?.send(messageText) ?: false
            Log.d("DanmakuServiceV2", "WebSocket发送结果: sent=$sent")
            if (sent) {
                danmakuText1.post {
                    android.widget.Toast.makeText(
                        this,
                        "弹幕发送成功",
                        android.widget.Toast.LENGTH_SHORT
                    ).show()
                }
                notifyHotStockRefresh()
            } else {
                danmakuText1.post {
                    android.widget.Toast.makeText(
                        this,
                        "弹幕发送失败(WebSocket)",
                        android.widget.Toast.LENGTH_SHORT
                    ).show()
                }
                // WebSocket发送失败时，降级到HTTP发送
                Log.w("DanmakuServiceV2", "WebSocket发送失败，降级到HTTP发送")
                sendDanmakuViaHttp(limitedContent, channel)
            }
        } else {
            // WebSocket未连接或未认证，通过HTTP API发送
            Log.w("DanmakuServiceV2", "WebSocket未连接或未认证 (isConnected=$isConnected, isAuthenticated=$isAuthenticated)，通过HTTP发送弹幕")
            sendDanmakuViaHttp(limitedContent, channel)
        }
    }

    /**
     * 通过HTTP API发送弹幕
     */
    private fun sendDanmakuViaHttp(content: String, channel: String) {
        // Posts userId, content and channel as JSON and reports the result in a toast. A
        // successful response also triggers the hot-stock refresh broadcast.
        val json = org.json.JSONObject().apply {
            put("userId", userId)
            put("content", content)
            put("channel", channel)
        }
        val jsonString = json.toString()
        Log.d("DanmakuServiceV2", "HTTP发送弹幕: $jsonString")
        val requestBody = jsonString.toRequestBody("application/json".toMediaTypeOrNull())
        val request = Request.Builder()
            .url("https://service.example/api/v2/danmaku")
            .post(requestBody)
            .build()

        // Callbacks run on an OkHttp thread, so toasts are posted through danmakuText1.
        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e("DanmakuServiceV2", "HTTP发送失败: ${e.message}", e)
                danmakuText1.post {
                    android.widget.Toast.makeText(
                        this@DanmakuServiceV2,
                        "弹幕发送失败：${e.message}",
                        android.widget.Toast.LENGTH_SHORT
                    ).show()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read once, here, before the status is checked.
                val responseBody = response.body?.string()
                Log.d("DanmakuServiceV2", "HTTP响应: code=${response.code}, body=$responseBody")
                if (response.isSuccessful) {
                    danmakuText1.post {
                        android.widget.Toast.makeText(
                            this@DanmakuServiceV2,
                            "弹幕发送成功",
                            android.widget.Toast.LENGTH_SHORT
                        ).show()
                    }
                    notifyHotStockRefresh()
                } else {
                    danmakuText1.post {
                        android.widget.Toast.makeText(
                            this@DanmakuServiceV2,
                            "弹幕发送失败: ${response.code}",
                            android.widget.Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        })
    }

    /**
     * 重置弹幕状态
     */
    private fun resetDanmakuState() {
        // Restarts playback from index 0 with both tracks free. It does nothing if the views are
        // missing, a loop is animating, or a hide snapshot is waiting to be restored.
        android.util.Log.d("DanmakuServiceV2", "重置弹幕状态")
        
        // 检查danmakuText是否已初始化
        if (!::danmakuText1.isInitialized || !::danmakuText2.isInitialized) {
            android.util.Log.w("DanmakuServiceV2", "resetDanmakuState: danmakuText not initialized")
            return
        }
        
        // 如果弹幕正在播放，则不重置状态
        if (isDanmakuAnimating) {
            android.util.Log.d("DanmakuServiceV2", "resetDanmakuState: 弹幕正在播放，跳过重置")
            return
        }
        
        // 如果存在保存的弹幕现场，则不重置状态
        if (savedDanmakuList.isNotEmpty()) {
            android.util.Log.d("DanmakuServiceV2", "resetDanmakuState: 存在保存的弹幕现场，跳过重置")
            return
        }
        
        // 清除当前的动画
        danmakuText1.clearAnimation()
        danmakuText2.clearAnimation()
        
        // 清除轨道占用标记
        track1BusyUntil = 0L
        track2BusyUntil = 0L
        
        // 直接设置弹幕为可见状态
        danmakuText1.visibility = View.VISIBLE
        // Both views are made visible but emptied. showDanmakuWithDuration sets text and
        // visibility on whichever track plays next.
        danmakuText2.visibility = View.VISIBLE
        
        // 重置弹幕状态
        android.util.Log.d("DanmakuServiceV2", "resetDanmakuState重置currentIndex1=0")
        currentIndex1 = 0
        currentIndex2 = 1
        isDanmakuAnimating = false
        
        // 停止当前的弹幕调度
        danmakuScheduler.removeCallbacks(danmakuRunnable)
        
        // 清空当前显示的弹幕内容
        danmakuText1.text = ""
        danmakuText2.text = ""
        
        // 检查是否需要重新开始弹幕动画
        if (isDanmakuShowing && danmakuList.isNotEmpty()) {
            // Restarts only while shown and with items to play. Otherwise the reset state waits
            // for the next updateDanmakuDisplay.
            android.util.Log.d("DanmakuServiceV2", "重置后重新开始显示弹幕")
            // 立即开始显示弹幕
            if (useNewScheduler) {
                isDanmakuAnimating = true
                scheduleNextDanmaku()
            } else {
                updateDanmakuDisplay()
            }
        }
    }

    /**
     * Called whenever the list or color changes. In the new scheduler it starts playback from
     * index 0 only when no loop is running and both tracks are free, so new items in a running
     * loop are reached as the index cycles.
     */
    fun updateDanmakuDisplay() {
        if (!::danmakuText1.isInitialized || !::danmakuText2.isInitialized) {
            Log.w("DanmakuServiceV2", "updateDanmakuDisplay: danmakuText not initialized")
            return
        }
        if (!shouldShowDanmaku) {
            Log.d("DanmakuServiceV2", "updateDanmakuDisplay: 不应该显示弹幕，跳过")
            return
        }
        if (danmakuList.isEmpty()) {
            return
        }

        if (useNewScheduler) {
            val currentTimeMillis = System.currentTimeMillis()
            // A track is idle once its busy time has passed. Example: track 1 busy until now − 10
            // and track 2 until 0 counts as both idle.
            val bothTracksIdle =
                track1BusyUntil <= currentTimeMillis && track2BusyUntil <= currentTimeMillis
            // 仅在没有动画且两条轨道都空闲时重新开始调度
            if (!isDanmakuAnimating && bothTracksIdle) {
                danmakuScheduler.removeCallbacks(danmakuRunnable)
                Log.d(
                    "DanmakuServiceV2",
                    "updateDanmakuDisplay重置currentIndex1=0, isDanmakuAnimating=$isDanmakuAnimating, bothTracksIdle=$bothTracksIdle"
                )
                currentIndex1 = 0
                currentIndex2 = 1
                isDanmakuAnimating = true
                scheduleNextDanmaku()
            }
        } else if (danmakuText1.visibility != View.VISIBLE && danmakuText2.visibility != View.VISIBLE) {
            // 旧调度器：两条弹幕都不可见时从头开始显示
            Log.d("DanmakuServiceV2", "updateDanmakuDisplay旧调度器重置currentIndex1=0")
            currentIndex1 = 0
            // Legacy start: track 2 begins at index 1, or 0 with a single item, two seconds after
            // track 1.
            currentIndex2 = if (danmakuList.size > 1) 1 else 0
            danmakuText1.clearAnimation()
            danmakuText2.clearAnimation()
            showDanmaku1()
            danmakuText2.postDelayed({ showDanmaku2() }, 2000L)
        }
    }

    /**
     * Stops the foreground state, closes the socket, removes every overlay and callback,
     * unregisters the two stored receivers, and finally tells the server the user went offline on
     * a background thread. Each removal is wrapped separately, so one failure does not block the
     * rest.
     */
    override fun onDestroy() {
        super.onDestroy()

        Log.d("DanmakuServiceV2", "========== 服务开始销毁 ==========")
        
        // 设置重连标志，防止自动重连
        Log.d("DanmakuServiceV2", "设置isReconnecting=true防止自动重连")
        // Makes the socket's onClosing skip backoff and the five-minute timer after the close
        // below.
        isReconnecting = true

        // 停止前台服务
        if (isForegroundServiceStarted) {
            Log.d("DanmakuServiceV2", "停止前台服务")
            try {
                // Passing true also removes the ongoing notification.
                stopForeground(true)
                isForegroundServiceStarted = false
            } catch (e: Exception) {
                Log.e(
                    "DanmakuServiceV2",
                    "停止前台服务失败: ${e.message}"
                )
            }
        }

        // 关闭WebSocket连接
        Log.d("DanmakuServiceV2", "关闭WebSocket连接")
        webSocket?.close(1000, "服务销毁")
        webSocket = null

        // 移除UI组件
        Log.d("DanmakuServiceV2", "移除UI组件")
        if (::danmakuText1.isInitialized) {
            danmakuText1.clearAnimation()
        }
        if (::danmakuText2.isInitialized) {
            danmakuText2.clearAnimation()
        }
        
        try {
            if (::danmakuContainer.isInitialized) {
                Log.d("DanmakuServiceV2", "移除danmakuContainer")
                // removeView throws if the view is not attached, for example after a failed add;
                // the catch logs that case.
                windowManager.removeView(danmakuContainer)
            }
        } catch (e: Exception) {
            Log.e("DanmakuServiceV2", "移除danmakuContainer失败: ${e.message}")
        }
        
        try {
            if (::floatButton.isInitialized) {
                Log.d("DanmakuServiceV2", "移除floatButton")
                windowManager.removeView(floatButton)
            }
        } catch (e: Exception) {
            Log.e("DanmakuServiceV2", "移除floatButton失败: ${e.message}")
        }
        
        try {
            if (::inputContainer.isInitialized) {
                Log.d("DanmakuServiceV2", "移除inputContainer")
                windowManager.removeView(inputContainer)
            }
        } catch (e: Exception) {
            Log.e("DanmakuServiceV2", "移除inputContainer失败: ${e.message}")
        }

        // 移除所有回调
        Log.d("DanmakuServiceV2", "移除所有回调")
        // Ends the heartbeat, pending reconnect, hide countdown and scheduler loop, so none of
        // them touch views that were just removed.
        if (::heartbeatHandler.isInitialized) {
            heartbeatHandler.removeCallbacks(heartbeatRunnable)
        }
        if (::reconnectHandler.isInitialized) {
            reconnectHandler.removeCallbacks(reconnectRunnable)
        }
        if (::disconnectTimerHandler.isInitialized) {
            disconnectTimerHandler.removeCallbacks(disconnectTimerRunnable)
        }
        if (::danmakuScheduler.isInitialized) {
            danmakuScheduler.removeCallbacks(danmakuRunnable)
        }

        // 注销广播接收器
        try {
            // Unregistering a receiver that was never registered throws, which is why each call is
            // wrapped.
            unregisterReceiver(screenReceiver)
            Log.d("DanmakuServiceV2", "注销screenReceiver成功")
        } catch (e: Exception) {
            Log.e("DanmakuServiceV2", "注销screenReceiver失败: ${e.message}")
        }
        try {
            unregisterReceiver(speedChangeReceiver)
        } catch (e: Exception) {
            // ignore
        }

        webSocket?.close(1000, "Service destroyed")
        webSocket = null

        // 通知服务器用户下线
        if (this::securePrefs.isInitialized) {
            // Runs only when prefs exist. notifyUserOffline reads the token itself and sends
            // nothing if it is missing.
            notifyUserOffline()
        }
    }

    /**
     * Returning null means clients cannot bind; they talk to the service only through intents and
     * broadcasts.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
