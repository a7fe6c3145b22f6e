package com.example.stockdanmaku

import android.app.Service
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import kotlin.jvm.internal.Ref

class DanmakuServiceV2 : Service() {
    private lateinit var windowManager: WindowManager
    private lateinit var danmakuContainer: View
    private lateinit var danmakuText1: TextView
    private lateinit var danmakuText2: TextView
    private lateinit var floatButton: View
    private lateinit var inputContainer: View
    private lateinit var containerParams: WindowManager.LayoutParams
    private var isDanmakuShowing = true
    private lateinit var floatParams: WindowManager.LayoutParams
    private lateinit var inputParams: WindowManager.LayoutParams
    private var minY = 0
    private var maxY = 0
    private var currentDanmakuWidth = 0
    private var currentDanmakuColor = Color.RED
    private lateinit var sharedPreferences: SharedPreferences
    private var hasFetchedHistory = false
    private var buttonHeight = 0

    private fun initDanmakuWindow() {
        val layoutInflater = LayoutInflater.from(this)
        
        // 创建弹幕容器
        val container = FrameLayout(this).apply {
            setBackgroundColor(Color.TRANSPARENT)
            // Stops child text that extends past the container's bounds from being cut off.
            clipChildren = false
            clipToPadding = false
        }
        danmakuContainer = container
        
        // 创建第一个弹幕TextView
        val view1 = layoutInflater.inflate(R.layout.danmaku_window, container, false)
        danmakuText1 = view1.findViewById(R.id.danmaku_text)
        danmakuText1.maxLines = 1
        danmakuText1.ellipsize = null // 禁用省略号
        // The root of danmaku_window must be a ViewGroup, or this cast throws.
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
            // A FrameLayout stacks its children, so the margin moves the second line below the
            // first.
            topMargin = dpToPx(60) // 为第二个弹幕留出空间
        }
        textViewContainer2.layoutParams = layoutParams2
        container.addView(textViewContainer1)
        container.addView(textViewContainer2)
        
        // 设置弹幕宽度（全屏宽度）
        val screenWidth = resources.displayMetrics.widthPixels
        val screenHeight = resources.displayMetrics.heightPixels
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
            // Top-left gravity makes x and y absolute pixel offsets from the screen corner.
            gravity = Gravity.TOP or Gravity.LEFT
        }
        // 读取保存的弹幕位置
        val savedPosition = getSharedPreferences("danmaku_settings", Context.MODE_PRIVATE)
        val positionPercent = savedPosition.getInt("danmaku_position", 25) // 默认25%
        // Stored as a percentage of screen height. With a height of 2000 and the default 25, y is
        // 500.
        val initialY = screenHeight * positionPercent / 100
        containerParams.y = initialY
        
        // 添加弹幕窗口触摸监听，实现拖动
        danmakuContainer.setOnTouchListener(object : View.OnTouchListener {
            private var startY = 0f
            private var startContainerY = 0
            
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                // The raw action is compared without masking, so secondary-pointer actions match
                // no branch.
                when (event?.action) {
                    MotionEvent.ACTION_DOWN -> {
                        startY = event.rawY
                        startContainerY = containerParams.y
                    }
                    MotionEvent.ACTION_MOVE -> {
                        val deltaY = event.rawY - startY
                        // The offset is measured from the down position, not the previous move, so
                        // rounding from toInt does not build up during a drag.
                        val newY = startContainerY + deltaY.toInt()
                        // 限制y范围在minY到maxY之间
                        containerParams.y = maxOf(minY, minOf(newY, maxY))
                        windowManager.updateViewLayout(danmakuContainer, containerParams)
                    }
                }
                // Consuming every event, including down, is what makes the following move events
                // reach this listener.
                return true
            }
        })
        
        // 添加弹幕窗口
        try {
            // If adding fails, for example without overlay permission, the error is only logged
            // and the view stays unattached.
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
        floatParams.x = screenWidth - dpToPx(100)
        floatParams.y = screenHeight / 2
        
        // 测量浮动按钮大小
        floatButton.measure(0, 0)
        val buttonWidth = floatButton.measuredWidth
        buttonHeight = floatButton.measuredHeight

        val handler = android.os.Handler(android.os.Looper.getMainLooper())
        // A mutable box shared with the listener, so every handler sees the same drag state for
        // the current gesture.
        val isDragging = Ref.BooleanRef()
        floatButton.setOnTouchListener(object : View.OnTouchListener {
            private var initialX = 0
            private var initialY = 0
            private var initialTouchX = 0f
            private var initialTouchY = 0f
            private val DRAG_THRESHOLD = 10
            private val longPressRunnable = Runnable { openDanmakuInput() }

            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                when (event?.action) {
                    MotionEvent.ACTION_DOWN -> {
                        initialX = floatParams.x
                        initialY = floatParams.y
                        initialTouchX = event.rawX
                        initialTouchY = event.rawY
                        isDragging.element = false
                        // A hold of 1000 ms opens the input box. Every path that ends the hold
                        // without it (drag, up, cancel) must remove this callback, or the box
                        // opens late.
                        handler.postDelayed(longPressRunnable, 1000)
                        return true
                    }
                    MotionEvent.ACTION_MOVE -> {
                        val deltaX = event.rawX - initialTouchX
                        val deltaY = event.rawY - initialTouchY
                        val movedDistance = deltaX * deltaX + deltaY * deltaY

                        // Squared distances avoid a square root. A move of (6, 8) px gives 100,
                        // which is not above 100, so it still counts as a tap. Only movement
                        // beyond 10 px starts a drag.
                        if (movedDistance > DRAG_THRESHOLD * DRAG_THRESHOLD) {
                            handler.removeCallbacks(longPressRunnable)
                            isDragging.element = true
                        }

                        if (isDragging.element) {
                            floatParams.x = initialX + deltaX.toInt()
                            floatParams.y = initialY + deltaY.toInt()
                            val screenWidth = resources.displayMetrics.widthPixels
                            val screenHeight = resources.displayMetrics.heightPixels
                            // Keeps the whole button on screen. With a width of 1080 and a button
                            // of 150, x stays in 0..930. coerceIn throws if the button is wider or
                            // taller than the screen.
                            floatParams.x = floatParams.x.coerceIn(0, screenWidth - buttonWidth)
                            floatParams.y = floatParams.y.coerceIn(0, screenHeight - buttonHeight)
                            windowManager.updateViewLayout(floatButton, floatParams)
                        }
                        return true
                    }
                    MotionEvent.ACTION_UP -> {
                        handler.removeCallbacks(longPressRunnable)

                        floatParams.gravity = Gravity.TOP or Gravity.LEFT
                        windowManager.updateViewLayout(floatButton, floatParams)

                        // The tap toggle also runs after a long press has already opened the
                        // input, because a long press leaves isDragging false.
                        if (!isDragging.element) {
                            performClick()
                        }
                        return true
                    }
                    MotionEvent.ACTION_CANCEL -> {
                        handler.removeCallbacks(longPressRunnable)
                        return true
                    }
                }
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

    private fun performClick() {
        try {
            // The flag is flipped first, so both the branch and the toast reflect the new state.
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
        Log.d("DanmakuServiceV2", "打开弹幕输入框")
        val inflater = LayoutInflater.from(this)
        inputContainer = inflater.inflate(R.layout.input_dialog, null)
        
        // 获取输入框和按钮
        val inputEditText = inputContainer.findViewById<EditText>(R.id.danmaku_input)
        val sendButton = inputContainer.findViewById<LinearLayout>(R.id.send_button)
        val cancelButton = inputContainer.findViewById<LinearLayout>(R.id.close_button)
        
        // 设置发送按钮点击事件
        sendButton.setOnClickListener {
            // Trimmed first, so text that is only whitespace counts as empty and is rejected.
            val content = inputEditText.text.toString().trim()
            if (content.isNotEmpty()) {
                // Every message is sent on the "public" channel.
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
            // Removes the box only while it is attached, because removeView throws for a view that
            // is not in the window manager.
            if (::inputContainer.isInitialized && inputContainer.parent != null) {
                // 隐藏输入法
                val inputMethodManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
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
        // History is requested only while hasFetchedHistory is false.
        if (!hasFetchedHistory) {
            fetchDanmakuHistory()
        }
    }

    // 获取弹幕历史
    private fun fetchDanmakuHistory() {
        // The callback ignores the result.
        fetchDanmakuHistoryWithCallback { }
    }
}
