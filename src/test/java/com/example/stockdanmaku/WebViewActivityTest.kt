package com.example.stockdanmaku

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class WebViewActivityTest : AppTest() {
    @Test
    fun eachDocumentTypeLoadsItsPageAndTitleAndAboutShowsTheVersion() {
        val titles = mapOf("about" to "关于我们", "privacy_policy" to "隐私政策", "compliance" to "合规声明", "user_agreement" to "用户协议")
        for ((type, title) in titles) {
            val page = Robolectric.buildActivity(WebViewActivity::class.java,
                Intent(app, WebViewActivity::class.java).putExtra("type", type)).setup().get()
            assertEquals(title, page.findViewById<TextView>(R.id.title).text.toString())
            val html = shadowOf(page.findViewById<WebView>(R.id.web_view)).lastLoadDataWithBaseURL.data
            assertTrue(html.contains("<title>$title</title>"))
            if (type == "about") assertTrue(html.contains(">V1.0.0<"))
            page.findViewById<View>(R.id.back_button).performClick()
            assertTrue(page.isFinishing)
        }
    }
}
