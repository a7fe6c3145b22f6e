/*
 * Shows the splash layout. After two seconds it opens the login screen if agreement to the terms
 * was recorded, otherwise the welcome screen, then finishes itself.
 */
package com.example.stockdanmaku

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import androidx.appcompat.app.AppCompatActivity

class SplashActivity : AppCompatActivity() {
    /**
     * A field so onDestroy can cancel the pending jump on this handler.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // 延迟2秒后跳转
        handler.postDelayed({
            checkFirstLaunch()
        }, 2000)

        Handler(Looper.getMainLooper()).postDelayed({
        }, 30000)
    }

    private fun checkFirstLaunch() {
        // Reads the plain app_prefs file, not SecurePrefs; a missing agreed_terms counts as not
        // agreed.
        val prefs = getSharedPreferences("app_prefs", MODE_PRIVATE)
        val hasAgreed = prefs.getBoolean("agreed_terms", false)

        val intent = if (hasAgreed) {
            // 已阅读并同意，进入登录页
            Intent(this, LoginActivity::class.java)
        } else {
            // 首次使用，进入欢迎页（阅读并同意协议）
            Intent(this, WelcomeActivity::class.java)
        }
        startActivity(intent)
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // A splash closed within the two seconds opens nothing.
        handler.removeCallbacksAndMessages(null)
    }
}
