/*
 * Exercises FollowActivity against the stub server. The test seeds the user's follow list in
 * SharedPreferences, refreshes prices by pull-to-refresh, and selects and deletes rows. It also
 * unfollows a stock during a refresh and sends a danmaku. Results are read from rows bound through
 * row() and from the stored JSON, which the screen rewrites after each change. A refresh counts as
 * done when its completion toast appears, so ShadowToast is reset before each pull.
 */
package com.example.stockdanmaku

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer

class FollowTest : AppTest() {
    private fun toast() = ShadowToast.getTextOfLatestToast()?.toString()

    /** Runs the listener the screen set for a pull-to-refresh (the drag's end animation does not run here). */
    private fun pull(v: SwipeRefreshLayout) =
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(v) as SwipeRefreshLayout.OnRefreshListener).onRefresh()

    @Test
    fun followScreenRefreshesDeletesUnfollowsAndSends() {
        // The prefs file is named from the stored user_id, or "guest" when none is set, which is
        // the same name the screen builds.
        val prefs = app.getSharedPreferences(
            "follow_stocks_" + SecurePrefs.getInstance(app).decodeString("user_id", "guest"), Context.MODE_PRIVATE)
        val seed = listOf("600519" to "贵州茅台", "000858" to "五粮液", "000001" to "平安银行", "600036" to "招商银行")
            .mapIndexed { i, (code, name) -> Stock(i.toLong(), code, name, 0.0, if (i == 0) 12.5 else 0.0, 0.0, 100) }
        prefs.edit().putString("follow_stocks", Gson().toJson(seed)).commit()
        // StocksType supplies the generic List<Stock> type that Gson needs.
        val stored = { Gson().fromJson<List<Stock>>(prefs.getString("follow_stocks", "[]"), StocksType().type) }

        val follow = Robolectric.buildActivity(FollowActivity::class.java, Intent(app, FollowActivity::class.java)).setup().get()
        val list = follow.findViewById<RecyclerView>(R.id.follow_list)
        assertEquals(4, list.adapter!!.itemCount)
        assertEquals(app.getColor(R.color.stock_up), row(list, 0).findViewById<TextView>(R.id.stock_change).currentTextColor)
        // Opening the screen may already start a refresh, so the wait accepts either no toast at
        // all or that refresh's completion toast.
        waitUntil { ShadowToast.shownToastCount() == 0 || toast() == "股票数据刷新完成" } // market hours refresh on open
        ShadowToast.reset()
        pull(follow.findViewById(R.id.swipe_refresh))
        waitUntil { toast() == "股票数据刷新完成" }
        assertTrue(stored().all { it.price > 0 })
        assertEquals(String.format("%.2f", stored()[0].price), text(row(list, 0), R.id.stock_price))

        // A long press starts selection mode on row 0, and clicking row 1 then adds it to the
        // selection.
        row(list, 0).performLongClick()
        assertEquals(View.VISIBLE, follow.findViewById<View>(R.id.delete_button).visibility)
        row(list, 1).performClick()
        // The price moves and a refresh comes in the middle of a selection: the selection stays.
        synchronized(StubServer.lock) {
            (StubServer::class.java.getDeclaredField("stocks").apply { isAccessible = true }.get(null) as Map<*, *>)
                .values.forEach { (it as stubserver.Stock).price += 1.0 }
        }
        ShadowToast.reset()
        pull(follow.findViewById(R.id.swipe_refresh))
        waitUntil { toast() == "股票数据刷新完成" }
        // The selected row keeps its highlight colour through a refresh.
        assertEquals(Color.parseColor("#F3E5F5"), (row(list, 0).background as ColorDrawable).color)
        follow.findViewById<View>(R.id.delete_button).performClick()
        assertEquals("已取消关注 2 只股票", toast())
        assertEquals(View.GONE, follow.findViewById<View>(R.id.delete_button).visibility)
        // Deleting the two selected stocks leaves the other two in order and hides the delete
        // button.
        assertEquals(listOf("000001", "600036"), stored().map { it.code })

        // A stock unfollowed while a refresh is on its way stays unfollowed.
        ShadowToast.reset()
        // The refresh is still in flight when row 0 is unfollowed, and its result must not bring
        // that stock back.
        pull(follow.findViewById(R.id.swipe_refresh))
        row(list, 0).findViewById<View>(R.id.unfollow_button).performClick()
        assertEquals("已取消关注 平安银行", toast())
        waitUntil { toast() == "股票数据刷新完成" }
        assertEquals(listOf("600036"), stored().map { it.code })

        row(list, 0).findViewById<View>(R.id.unfollow_button).performClick()
        assertEquals(0, list.adapter!!.itemCount)
        assertEquals(listOf<Stock>(), stored())

        follow.findViewById<EditText>(R.id.danmaku_input).setText("大家好")
        follow.findViewById<View>(R.id.danmaku_send).performClick()
        // The send button does not send the danmaku itself. It starts the service with
        // SEND_DANMAKU on the public channel.
        val sent = shadowOf(app).nextStartedService
        assertEquals("SEND_DANMAKU", sent.action)
        assertEquals("大家好", sent.getStringExtra("content"))
        assertEquals("public", sent.getStringExtra("channel"))
    }
}
