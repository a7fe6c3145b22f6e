package com.example.stockdanmaku

import android.app.Service
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.TextView
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.WebSocket

private const val TAG = "DanmakuServiceV2"

class DanmakuServiceV2 : Service() {

    private lateinit var sharedPreferences: SharedPreferences
    private var savedDanmakuList = mutableListOf<String>()
    private var savedCurrentIndex1 = 0
    private var savedCurrentIndex2 = 0
    private var savedTrack1BusyUntil: Long = 0
    private var savedTrack2BusyUntil: Long = 0
    private var savedDanmakuCounter: MutableMap<String, Int> = mutableMapOf()
    private var isRestoringDanmakuState = false

    internal lateinit var floatButton: View
    private lateinit var danmakuContainer: View
    private lateinit var danmakuText1: TextView
    private lateinit var danmakuText2: TextView
    private lateinit var disconnectTimerHandler: Handler
    private lateinit var disconnectTimerRunnable: Runnable

    
    internal var isDanmakuAnimating = false  // 弹幕是否正在滚动

    private lateinit var reconnectHandler: Handler
    private lateinit var reconnectRunnable: Runnable
    private var isReconnecting = false
    private var hasFetchedHistory = false
    internal var hasReceivedWsDanmakuSinceReconnect = false

    // 重连尝试次数
    private val reconnectAttempts = AtomicInteger(0)

    private lateinit var danmakuScheduler: Handler
    private lateinit var danmakuRunnable: Runnable
    private var track1BusyUntil: Long = 0 // 第一条轨道占用结束时间
    private var track2BusyUntil: Long = 0 // 第二条轨道占用结束时间
    internal val danmakuCounter = mutableMapOf<String, Int>()

    // 是否使用新的调度器
    private var useNewScheduler = true

    
    // 弹幕列表
    internal val danmakuList = mutableListOf<String>()
    private var currentIndex1 = 0
    /**
     * Starts one ahead of currentIndex1.
     */
    private var currentIndex2 = 1
    

    // WebSocket相关变量
    private var webSocket: WebSocket? = null
    private var isConnected = false
    private var isAuthenticated = false

    private var isDisconnectTimerRunning = false

    // 跟踪服务是否为首次连接
    private var isFirstConnection = true

    private var isDanmakuShowing = true // 弹幕显示状态，默认为显示

    // 用于跟踪是否应该显示弹幕和按钮
    private var shouldShowDanmaku = false
    // 重新连接WebSocket
    fun manualReconnect() {
        Log.d(TAG, "手动重连WebSocket")
        // 重置重连尝试次数
        reconnectAttempts.set(0)
        // Clearing these flags lets the history be loaded again after the new connection comes up.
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
        return isConnected
    }

    // 重连WebSocket
    private fun reconnect() {
        // 重新连接时也设置为false
        isFirstConnection = false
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

    /**
     * Posts instead of running inline, so the action always runs later on the main looper, even
     * when called from the main thread.
     */
    internal fun runOnUiThread(action: () -> Unit) {
        Handler(Looper.getMainLooper()).post(action)
    }

    internal fun dpToPx(dp: Int): Int {
        // Truncates toward zero. For example, 10 dp at density 2.75 gives 27 px, not 28.
        return (dp * resources.displayMetrics.density).toInt()
    }

    // 启动5分钟断开连接倒计时
    private fun startDisconnectTimer() {
        // The flag keeps a second call from queuing a second runnable. Only
        // cancelDisconnectTimer() clears it here.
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
        if (isDisconnectTimerRunning) {
            Log.d(TAG, "取消5分钟断开连接倒计时")
            isDisconnectTimerRunning = false
            disconnectTimerHandler.removeCallbacks(disconnectTimerRunnable)
        }
    }

    // 仅隐藏弹幕但保留按钮
    private fun hideDanmakuOnly() {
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
                // A null token removes every callback and message on this handler, not just
                // danmakuRunnable.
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
        if (savedDanmakuList.isEmpty()) {
            Log.d(TAG, "没有保存的弹幕现场，使用重置逻辑")
            return false
        }
        
        // 防止重复调用
        if (isRestoringDanmakuState) {
            Log.d(TAG, "正在恢复弹幕状态，跳过重复调用")
            return true
        }
        
        isRestoringDanmakuState = true
        
        Log.d(TAG, "恢复弹幕现场状态: savedCurrentIndex1=$savedCurrentIndex1, savedList.size=${savedDanmakuList.size}")
        
        // 立即复制并清空保存的状态，防止重复调用
        val tempDanmakuList = savedDanmakuList.toMutableList()
        val tempCurrentIndex1 = savedCurrentIndex1
        val tempCurrentIndex2 = savedCurrentIndex2
        val tempCounterMap = HashMap(savedDanmakuCounter)
        
        // 清空保存状态，防止重复使用
        savedDanmakuList.clear()
        savedTrack1BusyUntil = 0
        savedTrack2BusyUntil = 0
        
        // 恢复弹幕列表和轨道状态
        danmakuList.clear()
        danmakuList.addAll(tempDanmakuList)
        currentIndex1 = tempCurrentIndex1
        currentIndex2 = tempCurrentIndex2
        // 清空时间状态，让弹幕可以立即继续显示
        track1BusyUntil = 0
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
            currentIndex1 = 0
        }
        
        // 继续播放弹幕
        if (useNewScheduler) {
            // 清除所有现有的调度任务，避免多次调用
            danmakuScheduler.removeCallbacksAndMessages(null)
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
        
        return true
    }

}
