/*
 * Checks StockDetailActivity, opened both from HomeActivity's hot list and with explicit extras:
 * its header and quote, the follow button with its effect on the saved follow list and the channel
 * subscriptions, and the danmaku send box. Quotes are compared with what the server returns for
 * the same code, follows are read back through HomeActivity's preference helpers, and sent danmaku
 * are checked both in the screen's list and in what the server stored for each channel.
 */
package com.example.stockdanmaku

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

class StockDetailTest : AppTest() {
    @Test
    fun hotRowOpensDetailWithQuoteAndFollowButtonOnTheFollowList() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        waitUntil { home.currentStocks.isNotEmpty() }
        val stock = home.currentStocks[0]
        row(home.findViewById(R.id.stock_list), 0).performClick()
        val intent = shadowOf(home).nextStartedActivity
        val detail = Robolectric.buildActivity(StockDetailActivity::class.java, intent).setup().get()
        val view = detail.window.decorView
        assertEquals(stock.name, text(view, R.id.stock_name))
        assertEquals(stock.code, text(view, R.id.stock_code))

        waitUntil { text(view, R.id.stock_price).isNotEmpty() }
        val quote = OkHttpClient().newCall(Request.Builder().url("https://service.example/api/stock/realtime/${stock.code}").build())
            .execute().use { JSONObject(it.body!!.string()) }
        // The price must be within 1% of the server's own quote, since the quote may move between
        // the two reads.
        assertEquals(quote.getDouble("price"), text(view, R.id.stock_price).toDouble(), quote.getDouble("price") * 0.01)
        val change = view.findViewById<TextView>(R.id.stock_change)
        val rise = change.text.startsWith("+")
        assertEquals(rise, text(view, R.id.stock_change_percent).startsWith("+"))
        // The change and percent signs agree, and the colour follows the sign.
        assertEquals(app.getColor(if (rise) R.color.stock_up else R.color.stock_down), change.currentTextColor)

        val follow = view.findViewById<TextView>(R.id.follow_button)
        assertEquals("关注", follow.text)
        follow.performClick()
        assertEquals("已关注", follow.text)
        assertEquals("SUBSCRIBE_CHANNEL", shadowOf(app).nextStartedService.action)
        home.bottomNav.selectedItemId = R.id.nav_follow
        // Switching HomeActivity to the follow tab lists exactly the followed stock.
        assertEquals(listOf(stock.code), home.currentStocks.map { it.code })
        follow.performClick()
        assertEquals("关注", follow.text)
        val unsubscribe = shadowOf(app).nextStartedService
        assertEquals("UNSUBSCRIBE_CHANNEL", unsubscribe.action)
        // The channel drops the letter prefix of the code: sh600519 would give stock:600519.
        assertEquals("stock:" + stock.code.replace(Regex("^[a-zA-Z]+"), ""), unsubscribe.getStringExtra("channel"))
        assertEquals(listOf<Stock>(), home.getFollowStocksFromPreferences())

        // Twenty stocks with codes 300000 to 300019 fill the list; one more follow is refused with
        // a toast and the list stays at 20.
        home.saveFollowStocksToPreferences(List(20) { Stock(it.toLong(), "3000%02d".format(it), "股票$it", 1.0, 0.0, 0.0, 100) })
        follow.performClick()
        assertEquals("自选股数量已达上限（20 只），请先删除部分股票后再添加", ShadowToast.getTextOfLatestToast())
        assertEquals("关注", follow.text)
        assertEquals(20, home.getFollowStocksFromPreferences().size)
    }

    @Test
    fun sendBoxChecksAndDanmakuReachesPublicAndStockChannels() {
        SecurePrefs.getInstance(app).encode("user_id", "alice")
        ShadowSettings.setCanDrawOverlays(true)
        val service = Robolectric.buildService(DanmakuServiceV2::class.java, Intent().putExtra("userId", "alice")).create().startCommand(0, 1)
        val detail = Robolectric.buildActivity(StockDetailActivity::class.java, Intent(app, StockDetailActivity::class.java)
            .putExtra("stockCode", "sh600519").putExtra("stockName", "贵州茅台")).setup().get()
        val list = detail.findViewById<RecyclerView>(R.id.danmaku_list)
        fun send(content: String): String? {
            // Toasts are reset first, so a null return means the click raised none.
            ShadowToast.reset()
            detail.findViewById<EditText>(R.id.danmaku_input).setText(content)
            detail.findViewById<View>(R.id.send_button).performClick()
            return ShadowToast.getTextOfLatestToast()?.toString()
        }
        assertEquals("请输入弹幕内容", send(""))
        // 31 characters, one over the limit of 30.
        assertEquals("弹幕内容不能超过30字", send("好".repeat(31)))
        for (bad in listOf("赌博", "加我13812345678", "推荐买入茅台", "肯定上涨"))
            assertEquals(bad, "内容不符合规范，请修改后重试", send(bad))
        // Refused sends add nothing: the list keeps its 5 rows and no service command is started.
        assertEquals(5, list.adapter!!.itemCount)
        assertNull(shadowOf(app).nextStartedService)

        assertEquals("弹幕发送成功", send("今天走势不错"))
        assertEquals(6, list.adapter!!.itemCount)
        // A new danmaku goes to the top of the list.
        assertEquals("今天走势不错", text(row(list, 0), R.id.danmaku_content))
        // The service runs each command the screen started, as Android would.
        fun deliver() = service.get().onStartCommand(shadowOf(app).nextStartedService, 0, 2)
        deliver()
        // The screen's second command comes after a delay, so real time and looper time both move
        // on 1.2 s before it is taken and delivered.
        Thread.sleep(1200)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200))
        deliver()
        // The server ends up with alice's message in both the public and the stock channel.
        waitUntil { stored("public") == listOf("alice" to "今天走势不错") && stored("stock:600519") == listOf("alice" to "今天走势不错") }
        service.destroy()
    }
}
