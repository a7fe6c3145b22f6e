package com.example.stockdanmaku

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import okhttp3.WebSocket

class DanmakuServiceV2 : Service() {
    private lateinit var windowManager: WindowManager
    private lateinit var danmakuContainer: View
    private lateinit var danmakuText1: TextView
    private lateinit var danmakuText2: TextView

    // V2特有的调度器
    private lateinit var danmakuScheduler: android.os.Handler
    private var useNewScheduler: Boolean = false // 默认关闭新调度器
    private var shouldShowDanmaku: Boolean = false // 默认不显示弹幕
    private var track1BusyUntil: Long = 0
    private var track2BusyUntil: Long = 0
    private var currentIndex1 = 0
    private var currentIndex2 = 1

    // 全局动画锁
    private var isDanmakuAnimating = false

    // 弹幕列表
    private val danmakuList = mutableListOf<String>()

    // 新调度器的调度任务
    private lateinit var danmakuRunnable: Runnable

    // 用于保存WebSocket实例以便能够主动关闭连接
    private var webSocket: WebSocket? = null

    private lateinit var heartbeatHandler: android.os.Handler
    private lateinit var heartbeatRunnable: Runnable
    private lateinit var reconnectHandler: android.os.Handler
    private lateinit var reconnectRunnable: Runnable
    private lateinit var disconnectTimerHandler: android.os.Handler
    private lateinit var disconnectTimerRunnable: Runnable
    private var isReconnecting = false

    private lateinit var screenReceiver: BroadcastReceiver
    private lateinit var speedChangeReceiver: BroadcastReceiver

    private var securePrefs: SecurePrefs? = null // 持久化实例引用

    private var isForegroundServiceStarted = false

    private lateinit var floatButton: View

    private lateinit var inputContainer: View

    fun updateDanmakuDisplay() {
        // Data can arrive before the views are created, so this returns early rather than touching
        // an uninitialized lateinit.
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
            // Both tracks count as idle once their busy-until times, in wall-clock milliseconds,
            // are not later than now.
            val bothTracksIdle =
                track1BusyUntil <= currentTimeMillis && track2BusyUntil <= currentTimeMillis
            // 仅在没有动画且两条轨道都空闲时重新开始调度
            if (!isDanmakuAnimating && bothTracksIdle) {
                // Cancel any pending run first so the restart does not leave two scheduling chains
                // posting in parallel.
                danmakuScheduler.removeCallbacks(danmakuRunnable)
                Log.d(
                    "DanmakuServiceV2",
                    "updateDanmakuDisplay重置currentIndex1=0, isDanmakuAnimating=$isDanmakuAnimating, bothTracksIdle=$bothTracksIdle"
                )
                currentIndex1 = 0
                currentIndex2 = 1
                // The lock is set before scheduling, so repeated calls made while the first
                // danmaku is being placed do not restart the sequence.
                isDanmakuAnimating = true
                scheduleNextDanmaku()
            }
        } else if (danmakuText1.visibility != View.VISIBLE && danmakuText2.visibility != View.VISIBLE) {
            // 旧调度器：两条弹幕都不可见时从头开始显示
            Log.d("DanmakuServiceV2", "updateDanmakuDisplay旧调度器重置currentIndex1=0")
            currentIndex1 = 0
            // With a single entry both tracks show item 0. Otherwise track 2 starts one item ahead
            // of track 1.
            currentIndex2 = if (danmakuList.size > 1) 1 else 0
            danmakuText1.clearAnimation()
            danmakuText2.clearAnimation()
            showDanmaku1()
            // Track 2 starts 2 seconds after track 1, so the two lines are staggered instead of
            // moving in step.
            danmakuText2.postDelayed({ showDanmaku2() }, 2000L)
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        Log.d("DanmakuServiceV2", "========== 服务开始销毁 ==========")
        
        // 设置重连标志，防止自动重连
        Log.d("DanmakuServiceV2", "设置isReconnecting=true防止自动重连")
        isReconnecting = true

        // 停止前台服务
        if (isForegroundServiceStarted) {
            Log.d("DanmakuServiceV2", "停止前台服务")
            try {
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
        // Code 1000 is the WebSocket normal-closure status.
        webSocket?.close(1000, "服务销毁")
        webSocket = null

        // 移除UI组件
        Log.d("DanmakuServiceV2", "移除UI组件")
        // Each lateinit is checked before use, so teardown still runs if creation stopped early.
        if (::danmakuText1.isInitialized) {
            danmakuText1.clearAnimation()
        }
        if (::danmakuText2.isInitialized) {
            danmakuText2.clearAnimation()
        }
        
        // Each removal has its own try because removeView throws for a view that is not attached.
        // One failure must not skip the remaining views.
        try {
            if (::danmakuContainer.isInitialized) {
                Log.d("DanmakuServiceV2", "移除danmakuContainer")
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
        securePrefs?.let {
            notifyUserOffline()
        }
    }

    /**
     * Binding is not supported. The service is used only in started mode.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
