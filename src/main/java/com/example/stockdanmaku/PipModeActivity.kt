/*
 * Tries to put itself into a square picture-in-picture window as soon as it is created, showing a
 * simple instruction screen built in code while it waits. On Android 12 and later it also enables
 * auto-enter, so leaving the app moves it into picture-in-picture. On older versions it asks the
 * user to press Home, and onUserLeaveHint retries entry. Once picture-in-picture mode is reported,
 * it broadcasts PIP_ENTERED within its own package and finishes itself 300 ms later.
 */
package com.example.stockdanmaku

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import android.content.Intent

/**
 * 画中画模式Activity
 */
class PipModeActivity : AppCompatActivity() {
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 创建显示内容
        val layout = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            gravity = android.view.Gravity.CENTER
            setPadding(50, 50, 50, 50)
        }
        
        val titleText = android.widget.TextView(this).apply {
            text = "画中画模式"
            textSize = 24f
            setTextColor(resources.getColor(android.R.color.white, null))
        }
        
        val instructionText = android.widget.TextView(this).apply {
            // The text depends on the SDK level because only the Android 12+ branch below sets
            // auto-enter; older versions rely on the user pressing Home.
            text = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                "正在进入画中画...\n请等待几秒，或按 Home 键"
            } else {
                "\n请现在按 Home 键\n即可进入画中画小窗"
            }
            textSize = 16f
            setTextColor(resources.getColor(android.R.color.white, null))
            gravity = android.view.Gravity.CENTER
        }
        
        layout.addView(titleText)
        layout.addView(instructionText)
        // This ARGB value has half alpha, giving a semi-transparent black backdrop behind the
        // white text.
        layout.setBackgroundColor(android.graphics.Color.parseColor("#80000000"))
        
        setContentView(layout)
        
        // 立即调用进入画中画
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            // Android 12+ 启用自动进入
            val aspectRatio = android.util.Rational(1, 1)
            val params = android.app.PictureInPictureParams.Builder()
                .setAspectRatio(aspectRatio)
                .setAutoEnterEnabled(true)
                .build()
            
            // The returned boolean is ignored; success is detected in
            // onPictureInPictureModeChanged and by the delayed check below.
            enterPictureInPictureMode(params)
            android.util.Log.i("PipModeActivity", "Called enterPiP with autoEnter (Android 12+)")
        } else {
            // Android 8-11
            val aspectRatio = android.util.Rational(1, 1)
            val params = android.app.PictureInPictureParams.Builder()
                .setAspectRatio(aspectRatio)
                .build()
            
            enterPictureInPictureMode(params)
            android.util.Log.i("PipModeActivity", "Called enterPiP (Android 8-11)")
        }
        
        // 一秒后仍未进入画中画则显示提示
        android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
            // Runs one second after onCreate and warns only if the activity is still full screen
            // (not when it has already entered picture-in-picture and finished).
            if (!isInPictureInPictureMode && !isFinishing) {
                android.widget.Toast.makeText(this, "如果没进入画中画，请按 Home 键", android.widget.Toast.LENGTH_SHORT).show()
            }
        }, 1000)
    }
    
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        android.util.Log.i("PipModeActivity", "onUserLeaveHint called")
        
        // 如果还没进入画中画，再次尝试
        if (!isInPictureInPictureMode) {
            try {
                // The no-argument overload uses default parameters, and any exception it throws is
                // logged rather than crashing the activity.
                enterPictureInPictureMode()
            } catch (e: Exception) {
                android.util.Log.e("PipModeActivity", "Failed in onUserLeaveHint", e)
            }
        }
    }
    
    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: android.content.res.Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        
        if (isInPictureInPictureMode) {
            android.util.Log.i("PipModeActivity", "进入画中画模式，发送广播")
            
            // 发送广播通知已进入画中画模式
            val intent = Intent("com.example.stockdanmaku.PIP_ENTERED")
            // setPackage limits delivery to receivers in this app, and the stopped-packages flag
            // keeps them eligible even when the package is in the stopped state.
            intent.setPackage(packageName)
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
            sendBroadcast(intent)
            
            // 延迟 300 毫秒后关闭 Activity
            android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                // finish() also removes the picture-in-picture window, so the activity stays in
                // that mode for only about 300 ms after the broadcast.
                finish()
            }, 300)
        }
    }
}
