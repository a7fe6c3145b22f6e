package com.example.stockdanmaku

import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class StockDetailTest : AppTest() {
    @Test
    fun hotRowOpensDetailWhoseSendBoxChecksAndHandsOverDanmaku() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        waitUntil { home.currentStocks.isNotEmpty() }
        val stock = home.currentStocks[0]
        row(home.findViewById(R.id.stock_list), 0).performClick()
        val intent = shadowOf(home).nextStartedActivity
        val detail = Robolectric.buildActivity(StockDetailActivity::class.java, intent).setup().get()
        assertEquals(stock.name, text(detail.window.decorView, R.id.stock_name))
        assertEquals(stock.code, text(detail.window.decorView, R.id.stock_code))

        val list = detail.findViewById<RecyclerView>(R.id.danmaku_list)
        fun send(content: String): String? {
            ShadowToast.reset()
            detail.findViewById<EditText>(R.id.danmaku_input).setText(content)
            detail.findViewById<View>(R.id.send_button).performClick()
            return ShadowToast.getTextOfLatestToast()?.toString()
        }
        assertEquals("请输入弹幕内容", send(""))
        assertEquals("弹幕内容不能超过30字", send("好".repeat(31)))
        for (bad in listOf("赌博", "加我13812345678", "推荐买入茅台", "肯定上涨"))
            assertEquals(bad, "内容不符合规范，请修改后重试", send(bad))
        assertEquals(5, list.adapter!!.itemCount)
        assertNull(shadowOf(app).nextStartedService)

        assertEquals("弹幕发送成功", send("今天走势不错"))
        assertEquals(6, list.adapter!!.itemCount)
        assertEquals("今天走势不错", text(row(list, 0), R.id.danmaku_content))
        val channels = List(2) { shadowOf(app).nextStartedService }.map {
            assertEquals("SEND_DANMAKU", it.action)
            assertEquals("今天走势不错", it.getStringExtra("content"))
            it.getStringExtra("channel")
        }
        assertEquals(listOf("public", "stock:" + stock.code.replace(Regex("^(sh|sz|bj)"), "")), channels)
    }
}
