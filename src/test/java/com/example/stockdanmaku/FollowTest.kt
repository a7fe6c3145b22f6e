package com.example.stockdanmaku

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class FollowTest : AppTest() {
    private fun toast() = ShadowToast.getTextOfLatestToast()?.toString()

    /** Runs the listener the screen set for a pull-to-refresh (the drag's end animation does not run here). */
    private fun pull(v: SwipeRefreshLayout) =
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(v) as SwipeRefreshLayout.OnRefreshListener).onRefresh()

    @Test
    fun followScreenRefreshesDeletesUnfollowsAndSends() {
        val prefs = app.getSharedPreferences(
            "follow_stocks_" + SecurePrefs.getInstance(app).decodeString("user_id", "guest"), Context.MODE_PRIVATE)
        val seed = listOf("600519" to "贵州茅台", "000858" to "五粮液", "000001" to "平安银行")
            .mapIndexed { i, (code, name) -> Stock(i.toLong(), code, name, 0.0, 0.0, 0.0, 100) }
        prefs.edit().putString("follow_stocks", Gson().toJson(seed)).commit()
        val stored = { Gson().fromJson<List<Stock>>(prefs.getString("follow_stocks", "[]"), StocksType().type) }

        val follow = Robolectric.buildActivity(FollowActivity::class.java, Intent(app, FollowActivity::class.java)).setup().get()
        val list = follow.findViewById<RecyclerView>(R.id.follow_list)
        assertEquals(3, list.adapter!!.itemCount)
        waitUntil { ShadowToast.shownToastCount() == 0 || toast() == "股票数据刷新完成" } // market hours refresh on open
        ShadowToast.reset()
        pull(follow.findViewById(R.id.swipe_refresh))
        waitUntil { toast() == "股票数据刷新完成" }
        assertTrue(stored().all { it.price > 0 })
        assertEquals(String.format("%.2f", stored()[0].price), text(row(list, 0), R.id.stock_price))

        row(list, 0).performLongClick()
        assertEquals(View.VISIBLE, follow.findViewById<View>(R.id.delete_button).visibility)
        row(list, 1).performClick()
        follow.findViewById<View>(R.id.delete_button).performClick()
        assertEquals("已取消关注 2 只股票", toast())
        assertEquals(View.GONE, follow.findViewById<View>(R.id.delete_button).visibility)
        assertEquals(listOf("000001"), stored().map { it.code })

        row(list, 0).findViewById<View>(R.id.unfollow_button).performClick()
        assertEquals("已取消关注 平安银行", toast())
        assertEquals(0, list.adapter!!.itemCount)
        assertEquals(listOf<Stock>(), stored())

        follow.findViewById<EditText>(R.id.danmaku_input).setText("大家好")
        follow.findViewById<View>(R.id.danmaku_send).performClick()
        val sent = shadowOf(app).nextStartedService
        assertEquals("SEND_DANMAKU", sent.action)
        assertEquals("大家好", sent.getStringExtra("content"))
        assertEquals("public", sent.getStringExtra("channel"))
    }
}
