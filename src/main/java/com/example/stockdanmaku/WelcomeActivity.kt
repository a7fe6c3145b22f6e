/*
 * Shows the terms screen and keeps the agree button disabled until the user has scrolled to within
 * 10px of the bottom of the content. That check runs on every scroll and once after the first
 * layout. Tapping the button stores agreed_terms = true in the private app_prefs preferences, then
 * opens LoginActivity and finishes this screen so Back does not return to it.
 */
package com.example.stockdanmaku

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ScrollView
import androidx.appcompat.app.AppCompatActivity

class WelcomeActivity : AppCompatActivity() {

    private lateinit var scrollView: ScrollView
    private lateinit var agreeButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)

        // 初始化布局
        scrollView = findViewById(R.id.welcome_scroll_view)
        agreeButton = findViewById(R.id.agree_button)
        agreeButton.isEnabled = false

        // 检测滚动到底部
        scrollView.setOnScrollChangeListener { _, _, _, _, _ ->
            checkScrollToBottom()
        }
        // Terms that fit on the screen never scroll, so they are checked once after layout too.
        scrollView.post { checkScrollToBottom() }

        // 点击同意按钮
        agreeButton.setOnClickListener {
            markAsAgreed()
            navigateToLogin()
        }
    }

    // 检查是否滚动到底部
    private fun checkScrollToBottom() {
        // Example: content bottom 2000, view height 800, scrollY 1195 gives diff 5 and enables the
        // button, while scrollY 1180 gives diff 20 and leaves it disabled; nothing here disables
        // it again.
        val childHeight = scrollView.getChildAt(0).bottom
        val scrollViewHeight = scrollView.height
        val scrollY = scrollView.scrollY
        val diff = childHeight - (scrollViewHeight + scrollY)
        
        if (diff <= 10) { // 允许10px的误差
            agreeButton.isEnabled = true
        }
    }

    // 标记同意协议
    private fun markAsAgreed() {
        val sharedPref = getSharedPreferences("app_prefs", MODE_PRIVATE)
        // apply() writes in the background, so the flag is queued before navigation starts but may
        // not be on disk yet.
        sharedPref.edit().putBoolean("agreed_terms", true).apply()
    }

    // 跳转到登录页
    private fun navigateToLogin() {
        val intent = Intent(this, LoginActivity::class.java)
        startActivity(intent)
        finish()
    }
}
