package com.example.stockdanmaku

import android.app.Service
import android.content.res.Configuration
import android.graphics.Paint
import android.os.Handler
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.TranslateAnimation
import android.widget.TextView

class DanmakuServiceV2 : Service() {

    private lateinit var danmakuContainer: View
    private lateinit var danmakuText1: TextView
    private lateinit var danmakuText2: TextView
    internal lateinit var floatButton: View
    internal lateinit var windowManager: WindowManager
    private lateinit var containerParams: WindowManager.LayoutParams
    internal lateinit var floatParams: WindowManager.LayoutParams

    private lateinit var danmakuScheduler: Handler
    private lateinit var danmakuRunnable: Runnable
    private var useNewScheduler = false  // 是否使用新的调度逻辑

    // 弹幕速度：像素/秒
    private var danmakuSpeed = dpToPx(96).toFloat()
    private val DANMAKU_GAP = dpToPx(30)

    internal val danmakuList: MutableList<String> = ArrayList()

    // 记录每条弹幕的出现次数，用于添加数字角标
    internal val danmakuCounter: MutableMap<String, Int> = LinkedHashMap()

    // 两行均衡交替显示，避免都挤在同一行
    private var currentIndex1 = 0  // 第1行当前索引
    private var currentIndex2 = 1  // 第2行当前索引（从1开始，与第1行错开）

    // 弹幕文字颜色，默认红色
    private var currentDanmakuColor = -65536

    // 弹幕容器的Y坐标限制
    private var minY = 0
    private var maxY = 0

    // 当前屏幕宽度（横竖屏使用不同的宽度）
    private var currentDanmakuWidth = 0

    internal var isDanmakuAnimating = false
    private var isDanmakuShowing = true  // 弹幕是否显示，用于控制动画循环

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
                containerParams.width = realScreenWidth

                // 更新Y坐标限制
                minY = realScreenHeight / 5
                // For example, a height of 2000 gives minY 400 and maxY 1800 minus dpToPx(100).
                // minY is checked first, so it wins if the range is inverted.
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
                // The float button sits dpToPx(100) in from the right edge, at half the screen
                // height.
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
     * Re-entry guard: isRestarting clears only in the delayed callback's finally or in the catch,
     * so calls within the 300 ms window are skipped.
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
            // Row 2 restarts at index 1 so the two rows show different entries.
            currentIndex2 = 1
            isDanmakuAnimating = false

            // 延迟300ms再重新开始
            danmakuContainer.postDelayed({
                try {
                    // Checked again because display state or list contents can change during the
                    // 300 ms delay.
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
            if (currentIndex1 >= danmakuList.size) {
                Log.d("DanmakuServiceV2", "showDanmaku1循环重置currentIndex1=0")
                currentIndex1 = 0
            }

            // 测量文字宽度
            val paint = Paint()
            paint.textSize = danmakuText1.textSize
            val explicitBaseWidth = paint.measureText(displayText).toInt()
            val explicitCurrentWidth = explicitBaseWidth + danmakuText1.paddingLeft + danmakuText1.paddingRight

            // The duration also covers DANMAKU_GAP. For example, a 1080 px screen, a 200 px text
            // and a 60 px gap give 1340 px. At 192 px/s that is about 6979 ms.
            val totalDistance = screenWidth + explicitCurrentWidth + DANMAKU_GAP

            val duration = (totalDistance / danmakuSpeed * 1000).toLong()

            danmakuText1.clearAnimation()
            // Starts just past the right edge and ends once the text's full width has left the
            // left edge.
            val animation = TranslateAnimation(screenWidth.toFloat(), -explicitCurrentWidth.toFloat(), 0f, 0f)
            animation.duration = duration
            animation.interpolator = LinearInterpolator()
            animation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {}
                override fun onAnimationEnd(animation: Animation) {
                    danmakuText1.visibility = View.GONE
                    danmakuText1.clearAnimation()
                    // Each item chains the next one, so row 1 loops until the list is empty or
                    // useNewScheduler is set.
                    danmakuText1.postDelayed({ showDanmaku1() }, 50)
                }
                override fun onAnimationRepeat(animation: Animation) {}
            })

            danmakuText1.startAnimation(animation)
        } catch (e: Exception) {
            // On failure, retries after 100 ms instead of stopping the row.
            danmakuText1.postDelayed({ showDanmaku1() }, 100)
        }
    }

    private var track1BusyUntil = 0L
    private var track2BusyUntil = 0L

}
