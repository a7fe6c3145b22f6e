package com.example.stockdanmaku

import android.app.Service
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Paint
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.TranslateAnimation
import android.widget.TextView
import okhttp3.OkHttpClient
import okhttp3.WebSocket
import kotlin.math.max

class DanmakuServiceV2 : Service() {

    lateinit var windowManager: WindowManager
    private lateinit var containerParams: WindowManager.LayoutParams
    private lateinit var danmakuText1: TextView
    private lateinit var danmakuText2: TextView
    private lateinit var okHttpClient: OkHttpClient
    private lateinit var heartbeatHandler: Handler
    private lateinit var heartbeatRunnable: Runnable
    private lateinit var reconnectHandler: Handler
    private lateinit var reconnectRunnable: Runnable
    private lateinit var disconnectTimerHandler: Handler
    private lateinit var disconnectTimerRunnable: Runnable
    private lateinit var sharedPreferenceChangeListener: SharedPreferences.OnSharedPreferenceChangeListener
    private lateinit var danmakuScheduler: Handler
    private lateinit var danmakuRunnable: Runnable

    private var webSocket: WebSocket? = null
    private var isConnected = false
    private var lastServerHeartbeatTime: Long = 0
    private var isDisconnectTimerRunning = false
    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var forbiddenWordsChecker: ForbiddenWordsChecker
    private lateinit var securePrefs: SecurePrefs

    val danmakuList = mutableListOf<String>()
    private var currentIndex1 = 0
    private var isDanmakuShowing = true
    private var currentDanmakuColor = Color.RED
    var isDanmakuAnimating = false
    private var shouldShowDanmaku = false

    private var track1BusyUntil: Long = 0
    private var track2BusyUntil: Long = 0

    private val SERVER_HEARTBEAT_TIMEOUT = 60000L
    private val DANMAKU_GAP = 80
    private val DANMAKU_BASE_SPEED = 274.0f
    private var danmakuSpeed = 274.0f

    override fun onCreate() {
        super.onCreate()
        Log.d("DanmakuServiceV2", "========== 服务创建 ==========")
        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager

        okHttpClient = OkHttpClient.Builder()
            .readTimeout(60, java.util.concurrent.TimeUnit.SECONDS)
            .writeTimeout(60, java.util.concurrent.TimeUnit.SECONDS)
            .connectTimeout(30, java.util.concurrent.TimeUnit.SECONDS)
            .pingInterval(30, java.util.concurrent.TimeUnit.SECONDS)
            .build()

        // A foreground setup failure is logged, and the rest of onCreate still runs.
        try {
            initForegroundService()
        } catch (e: Exception) {
            Log.e("DanmakuServiceV2", "Failed to initialize foreground service: ${e.message}", e)
        }

        sharedPreferences = getSharedPreferences("danmaku_settings", Context.MODE_PRIVATE)
        currentDanmakuColor = sharedPreferences.getInt("danmaku_color", Color.RED)
        val storedSpeedMultiplier = sharedPreferences.getFloat("danmaku_speed", 1.0f)
        // Speed is in px/s. A stored multiplier of 1.5 gives 411 px/s.
        danmakuSpeed = DANMAKU_BASE_SPEED * storedSpeedMultiplier

        forbiddenWordsChecker = ForbiddenWordsChecker(this)
        securePrefs = SecurePrefs.getInstance(this)

        heartbeatHandler = Handler(Looper.getMainLooper())
        heartbeatRunnable = object : Runnable {
            override fun run() {
                // Reconnects only while marked connected and no server heartbeat has been seen for
                // 60 s.
                if (isConnected && webSocket != null && System.currentTimeMillis() - lastServerHeartbeatTime > SERVER_HEARTBEAT_TIMEOUT) {
                    Log.w("DanmakuServiceV2", "Server heartbeat timeout, reconnecting")
                    reconnect()
                }
                // Reposts itself every 10 s whatever the connection state.
                heartbeatHandler.postDelayed(this, 10000)
            }
        }

        reconnectHandler = Handler(Looper.getMainLooper())
        reconnectRunnable = object : Runnable {
            override fun run() {
                // A late-firing post does nothing once connected.
                if (!isConnected) {
                    connectWebSocket()
                }
            }
        }

        disconnectTimerHandler = Handler(Looper.getMainLooper())
        disconnectTimerRunnable = object : Runnable {
            override fun run() {
                Log.d("DanmakuServiceV2", "5分钟超时，关闭弹幕显示")
                shouldShowDanmaku = false
                // Both flags are cleared before hiding, so a later start sees no running timer.
                isDisconnectTimerRunning = false
                runOnUiThread { hideDanmakuAndButton() }
            }
        }

        // Kept in a field because SharedPreferences holds change listeners weakly. The views may
        // not exist yet when the colour changes.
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
                    updateDanmakuDisplay()
                }
            }
        }
        sharedPreferences.registerOnSharedPreferenceChangeListener(sharedPreferenceChangeListener)

        initScreenReceiver()
        initDanmakuScheduler()

        Log.d("DanmakuServiceV2", "onCreate - 恢复弹幕显示状态")
        // Defaults to showing when no preference is stored.
        isDanmakuShowing = sharedPreferences.getBoolean("danmaku_should_show", true)
        shouldShowDanmaku = isDanmakuShowing

        connectWebSocket()

        // WebSocket 10秒后仍未连接，用 HTTP 兜底加载弹幕
        android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
            // The HTTP fallback runs only if the socket is still down and nothing has been loaded.
            if (!isConnected && danmakuList.isEmpty()) {
                Log.w("DanmakuServiceV2", "WebSocket 10秒未连接，使用 HTTP 兜底加载弹幕")
                fetchDanmakuData()
            }
        }, 10000)
    }

    private fun initDanmakuScheduler() {
        danmakuScheduler = Handler(Looper.getMainLooper())

        danmakuRunnable = object : Runnable {
            override fun run() {
                // With an empty list the loop returns without reposting, so nothing runs until it
                // is posted again.
                if (danmakuList.isEmpty()) return

                val now = System.currentTimeMillis()
                // Index parity picks the track. A busy track reposts this runnable for exactly the
                // remaining busy time.
                val targetTrack = if (currentIndex1 % 2 == 0) 1 else 2
                val targetBusyUntil = if (targetTrack == 1) track1BusyUntil else track2BusyUntil
                val otherBusyUntil = if (targetTrack == 1) track2BusyUntil else track1BusyUntil
                val targetTrackBusy = now < targetBusyUntil

                if (targetTrackBusy) {
                    danmakuScheduler.postDelayed(this, targetBusyUntil - now)
                } else {
                    scheduleNextDanmaku()
                }
            }
        }
    }

    private fun scheduleNextDanmaku() {
        if (!::danmakuText1.isInitialized || !::danmakuText2.isInitialized || danmakuList.isEmpty()) return

        val now = System.currentTimeMillis()
        val track1Busy = track1BusyUntil > now
        val track2Busy = track2BusyUntil > now

        Log.d("DanmakuServiceV2", "scheduleNextDanmaku: currentIndex1=$currentIndex1, track1BusyUntil=$track1BusyUntil, track2BusyUntil=$track2BusyUntil, now=$now, isDanmakuAnimating=$isDanmakuAnimating, size=${danmakuList.size}")

        // 索引越界保护
        if (currentIndex1 >= danmakuList.size) {
            Log.w("DanmakuServiceV2", "索引越界重置: currentIndex1=$currentIndex1 >= size=${danmakuList.size}")
            currentIndex1 = 0
        }

        // For a single item, track 1 is used when free, or when both tracks are busy and the index
        // is even. Otherwise track 2 is used.
        val useTrack1 = if (danmakuList.size == 1) {
            !track1Busy || (track2Busy && currentIndex1 % 2 == 0)
        } else {
            currentIndex1 % 2 == 0
        }

        val targetBusy = if (useTrack1) track1Busy else track2Busy
        if (targetBusy) {
            val waitMs = max(0L, (if (useTrack1) track1BusyUntil else track2BusyUntil) - now)
            // A wait of 100 ms or less starts at once. A longer wait re-checks 50 ms after the
            // track frees, and only if display is on and the list is non-empty.
            if (waitMs > 100) {
                Log.d("DanmakuServiceV2", "目标轨道忙，等待 ${waitMs}ms")
                danmakuScheduler.postDelayed({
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

    private fun proceedWithDanmaku(useTrack1: Boolean, now: Long) {
        val screenWidth = resources.displayMetrics.widthPixels
        val danmaku = formatDanmakuContent(danmakuList[currentIndex1])
        val selectedView = if (useTrack1) danmakuText1 else danmakuText2

        selectedView.text = danmaku
        // measure(0, 0) is UNSPECIFIED on both axes, giving the unwrapped text width.
        selectedView.measure(0, 0)
        val textWidth = selectedView.measuredWidth

        // 预留矮个字符宽度，避免弹幕挤在一起
        val paint = Paint()
        paint.textSize = selectedView.textSize
        // Adds the width of five wide reference characters, so short items still leave a visible
        // gap behind them.
        val minCharWidth = paint.measureText("你你你你你").toInt()
        val effectiveWidth = textWidth + minCharWidth

        // duration 只跟实际文字宽度算，不用预留宽度
        val duration = ((screenWidth + textWidth + DANMAKU_GAP).toFloat() / danmakuSpeed * 1000).toLong()

        // 间隔用预留宽度算，保证矮个弹幕间距足够
        val nextIndex = (currentIndex1 + 1) % danmakuList.size
        // The spacing delay uses the widened width. For example, 411 px at 274 px/s gives 1500 ms
        // before the next item.
        val stayDurationText = ((effectiveWidth).toFloat() / danmakuSpeed * 1000).toLong()
        // Wrapping back to index 0 waits at least 500 ms.
        val delayMs = if (nextIndex == 0) {
            Math.max(500L, (effectiveWidth.toFloat() / danmakuSpeed * 1000).toLong())
        } else {
            stayDurationText
        }

        isDanmakuAnimating = true
        showDanmakuWithDuration(selectedView, danmaku, textWidth, screenWidth, duration)

        // With one item the index alternates 0 and 1. The runnable reads 1 as track 2, and
        // scheduleNextDanmaku resets 1 to 0 before indexing the list.
        val actualNextIndex = if (danmakuList.size == 1) {
            if (currentIndex1 % 2 == 0) 1 else 0
        } else {
            nextIndex
        }

        Log.d("DanmakuServiceV2", "更新currentIndex1: $currentIndex1 -> $actualNextIndex")
        currentIndex1 = actualNextIndex
        danmakuScheduler.postDelayed(danmakuRunnable, delayMs)
    }

    /**
     * 18 sp text width plus 10 dp padding.
     */
    private fun measureTextWidth(text: String): Int {
        val textPaint = android.graphics.Paint()
        textPaint.textSize = 18 * resources.displayMetrics.scaledDensity
        return textPaint.measureText(text).toInt() + dpToPx(10)
    }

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
        // Laying out at the measured size sizes the view to its text before the animation starts.
        danmakuTextView.layout(0, 0, danmakuTextView.measuredWidth, danmakuTextView.measuredHeight)

        val textWidth = danmakuTextView.measuredWidth
        val windowWidth = if (::containerParams.isInitialized && containerParams.width > 0) {
            containerParams.width
        } else {
            resources.displayMetrics.widthPixels
        }

        // Slides from the right edge of the window until the text is fully off the left edge.
        val animation = TranslateAnimation(
            windowWidth.toFloat(),
            -textWidth.toFloat(),
            0f,
            0f
        ).apply {
            // Track busy time below is taken from this duration, which uses the window width when
            // it is set. It therefore decides when the track frees up for the next item.
            this.duration = ((windowWidth + textWidth + DANMAKU_GAP).toFloat() / danmakuSpeed * 1000).toLong()
            interpolator = LinearInterpolator()
        }

        val actualDuration = animation.duration
        if (danmakuTextView == danmakuText1) {
            track1BusyUntil = System.currentTimeMillis() + actualDuration
        } else if (::danmakuText2.isInitialized && danmakuTextView == danmakuText2) {
            track2BusyUntil = System.currentTimeMillis() + actualDuration
        }

        // 动画结束后隐藏弹幕视图
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}

            override fun onAnimationEnd(animation: Animation) {
                // INVISIBLE keeps the view's layout slot, unlike GONE.
                danmakuTextView.visibility = View.INVISIBLE
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })

        danmakuTextView.startAnimation(animation)
    }

}
