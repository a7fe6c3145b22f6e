package com.example.stockdanmaku

import android.app.Service
import android.graphics.Color
import android.graphics.Paint
import android.os.Handler
import android.util.Log
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.TranslateAnimation
import android.widget.TextView

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket

class DanmakuServiceV2 : Service() {

    private lateinit var danmakuText1: TextView
    private lateinit var danmakuText2: TextView

    // 弹幕内容本地存储，最多10条
    internal val danmakuList = mutableListOf<String>()
    // 弹幕计数器，key为内容，value为计数
    internal val danmakuCounter = mutableMapOf<String, Int>()
    private var currentIndex1 = 0
    private var currentIndex2 = 1
    // 是否显示弹幕
    private var isDanmakuShowing = true

    // 弹幕控制相关变量
    private var currentDanmakuColor = Color.RED

    private var lastSendTime = 0L // 防抖：上次发送时间
    private val SEND_INTERVAL = Constants.DANMAKU_SEND_INTERVAL // 防抖间隔（毫秒）

    // 弹幕间隔，计入动画移动的距离
    private val DANMAKU_GAP = Constants.DANMAKU_GAP

    // 弹幕速度
    private var danmakuSpeed = Constants.DANMAKU_SPEED

    // 是否启用新的DanmakuScheduler
    private var useNewScheduler = false

    // 禁用词检测器
    private lateinit var forbiddenWordsChecker: ForbiddenWordsChecker

    // 最近发送的弹幕及其发送次数
    private val recentlySentDanmaku = mutableMapOf<String, Int>()

    // 保存的弹幕现场
    private var savedDanmakuList: List<String> = emptyList()

    // 弹幕是否正在播放
    internal var isDanmakuAnimating = false

    // 轨道占用截止时间
    private var track1BusyUntil = 0L
    private var track2BusyUntil = 0L

    // 弹幕调度
    private lateinit var danmakuScheduler: Handler
    private lateinit var danmakuRunnable: Runnable

    // 网络与连接状态
    private lateinit var okHttpClient: OkHttpClient
    private var webSocket: WebSocket? = null
    private var isConnected = false
    private var isAuthenticated = false
    private lateinit var userId: String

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
            // The list can shrink or be reset between runs, so the index is clamped again before
            // it is read.
            if (currentIndex2 >= danmakuList.size) {
                // With a single entry both tracks fall back to index 0.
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
            // Duration is the time to cover the screen, the text and the gap at danmakuSpeed per
            // second. With width 1080, text 200, gap 120 and speed 200 this is 1400 / 200 * 1000 =
            // 7000 ms.
            val duration = ((screenWidth + textWidth + DANMAKU_GAP) / danmakuSpeed * 1000).toLong()

            danmakuText2.clearAnimation()
            // Starts just past the right edge and ends when the whole text has left the left edge.
            val animation = TranslateAnimation(screenWidth.toFloat(), -textWidth.toFloat(), 0f, 0f)
            animation.duration = duration
            animation.interpolator = LinearInterpolator()
            animation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) {}

                override fun onAnimationEnd(animation: Animation?) {
                    danmakuText2.visibility = View.GONE
                    danmakuText2.clearAnimation()
                    // The track restarts itself 50 ms after each pass. The loop stops only when a
                    // guard above returns.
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

    private fun sendDanmaku(content: String, channel: String = "public") {
        // 限制输入长度
        val limitedContent = if (content.length > 30) {
            content.substring(0, 30)
        } else {
            content
        }
        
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

        // The send time is recorded only after both checks pass, so a rejected message does not
        // restart the interval.
        lastSendTime = currentTime

        // 将弹幕添加到列表
        danmakuText1.post {
            // 增加弹幕计数器
            danmakuCounter[limitedContent] = (danmakuCounter[limitedContent] ?: 0) + 1
            // The newest entry goes first and the list keeps at most 10. A repeated message moves
            // to the front instead of being added twice, but its counters still go up.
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
            // Both tracks restart from the newest entries.
            currentIndex1 = 0
            currentIndex2 = 1
            // 立即更新弹幕显示
            updateDanmakuDisplay()
        }

        Log.d("DanmakuServiceV2", "sendDanmaku - isConnected: $isConnected, isAuthenticated: $isAuthenticated, webSocket: $webSocket")
        
        // The local list is updated whatever happens on the network below.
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
            // webSocket is a var and can become null after the check, and that case counts as a
            // failed send.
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
                // The WebSocket failure toast is already shown, so a successful HTTP fallback is
                // followed by a second, success toast.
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

        // OkHttp callbacks run off the main thread, so every toast is posted through danmakuText1.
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
                // The body can be read only once, so it is kept for the log line.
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
                    // A refresh is triggered only after a successful send, here and on the
                    // WebSocket path.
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
        danmakuText2.visibility = View.VISIBLE
        
        // 重置弹幕状态
        android.util.Log.d("DanmakuServiceV2", "resetDanmakuState重置currentIndex1=0")
        currentIndex1 = 0
        currentIndex2 = 1
        // The flag is cleared here and set again only if the new scheduler restarts below.
        isDanmakuAnimating = false
        
        // 停止当前的弹幕调度
        danmakuScheduler.removeCallbacks(danmakuRunnable)
        
        // 清空当前显示的弹幕内容
        danmakuText1.text = ""
        danmakuText2.text = ""
        
        // 检查是否需要重新开始弹幕动画
        if (isDanmakuShowing && danmakuList.isNotEmpty()) {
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

}
