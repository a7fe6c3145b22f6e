/*
 * Tests HomeActivity's hot-stock tabs with their timed and broadcast-driven refreshes, its search
 * with add-to-follow, and its follow tab across a login, ProfileActivity and a relaunch. row() and
 * text() are shared with FollowTest. Many checks clear or zero currentStocks and then wait for
 * priced() to hold again, which proves a fresh load rather than an earlier one.
 */
package com.example.stockdanmaku

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer

/** Binds row [pos] of [list] through its own adapter, so its texts and listeners are the app's. */
@Suppress("UNCHECKED_CAST")
internal fun row(list: RecyclerView, pos: Int): View {
    // Each call builds a new holder that is not attached to the list, so callers fetch the row
    // again after every change.
    val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
    return adapter.createViewHolder(list, adapter.getItemViewType(pos)).also { adapter.bindViewHolder(it, pos) }.itemView
}

internal fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

class HomeTest : AppTest() {
    private fun home() = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
    // priced() is false for an empty list, so it holds only once a load has put quoted stocks in
    // place.
    private fun priced(home: HomeActivity) = home.currentStocks.isNotEmpty() && home.currentStocks.all { it.price > 0 }
    private fun toast() = ShadowToast.getTextOfLatestToast()?.toString()

    @Test
    fun hotListTabsShowQuotedStocksAndRefresh() {
        val home = home()
        val list = home.findViewById<RecyclerView>(R.id.stock_list)
        waitUntil { priced(home) }
        // The screen opens on the emotion tab.
        assertEquals("emotion", home.hotStockType)
        home.currentStocks = listOf()
        home.findViewById<View>(R.id.tab_3h).performClick()
        waitUntil { priced(home) }
        assertEquals(home.currentStocks.size, list.adapter!!.itemCount)
        assertEquals("3h", home.hotStockType)
        val first = home.currentStocks[0]
        assertEquals(first.name, text(row(list, 0), R.id.stock_name))
        assertEquals(String.format("%.2f", first.price), text(row(list, 0), R.id.stock_price))
        // A positive change is coloured stock_up, and zero or a negative change stock_down.
        assertEquals(app.getColor(if (first.change > 0) R.color.stock_up else R.color.stock_down),
            row(list, 0).findViewById<TextView>(R.id.stock_change).currentTextColor)

        home.currentStocks = home.currentStocks.map { it.copy(price = 0.0) }
        // After the prices are zeroed, 60 simulated seconds let the screen's timed refresh quote
        // them again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        waitUntil { priced(home) }
        // Both the HOT_STOCK_UPDATE and DANMAKU_SENT broadcasts reload the list.
        for (action in listOf("HOT_STOCK_UPDATE", "DANMAKU_SENT")) {
            home.currentStocks = listOf()
            app.sendBroadcast(Intent("com.example.stockdanmaku.$action").setPackage(app.packageName))
            waitUntil { priced(home) }
        }
    }

    @Test
    fun searchFindsByNameAndAddsToFollowList() {
        val home = home()
        val results = home.findViewById<RecyclerView>(R.id.search_result_list)
        fun search(keyword: String) {
            home.searchEdit.setText(keyword)
            home.findViewById<View>(R.id.search_button).performClick()
        }
        search("茅台")
        waitUntil { results.adapter!!.itemCount > 0 }
        assertEquals("贵州茅台", text(row(results, 0), R.id.stock_name))
        // The result carries a quoted price, so its price text is not "0.00".
        assertNotEquals("0.00", text(row(results, 0), R.id.stock_price))
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.search_result_container).visibility)

        val add = { row(results, 0).findViewById<View>(R.id.add_follow_button).performClick() }
        add()
        waitUntil { toast() == "已成功添加 贵州茅台 到自选股" }
        // Adding a stock also asks the service to subscribe to that stock's channel.
        val subscribe = shadowOf(app).nextStartedService
        assertEquals("SUBSCRIBE_CHANNEL", subscribe.action)
        assertEquals("stock:600519", subscribe.getStringExtra("channel"))
        assertEquals(listOf("600519"), home.getFollowStocksFromPreferences().map { it.code })
        add()
        waitUntil { toast() == "贵州茅台 已在自选股中" }
        // Fills the list up to the cap of 20 with codes 300000 to 300019, so the next add is
        // refused and the count stays at 20.
        home.saveFollowStocksToPreferences(List(20) { Stock(it.toLong(), "3000%02d".format(it), "股票$it", 1.0, 0.0, 0.0, 100) })
        add()
        waitUntil { toast() == "自选股数量已达上限（20 只），请先删除部分股票后再添加" }
        assertEquals(20, home.getFollowStocksFromPreferences().size)

        search("不存在的股票")
        waitUntil { toast() == "没有找到匹配的股票" }
        // When nothing matches, a toast is shown and the result container is hidden.
        assertEquals(View.GONE, home.findViewById<View>(R.id.search_result_container).visibility)

        // With the server down, the search falls back to the app's own list.
        StubServer.stop()
        // The server is started again in finally, so the remaining steps and later tests are not
        // left with it down.
        try {
            search("五粮液")
            waitUntil { home.findViewById<View>(R.id.search_result_container).visibility == View.VISIBLE }
            assertEquals("五粮液", text(row(results, 0), R.id.stock_name))
        } finally {
            StubServer.start()
        }
    }

    @Test
    fun followTabKeepsItsStocksAcrossProfileAndRelaunch() {
        // Registers amy through the server API, then logs in through LoginActivity's own form,
        // which finishes once the login succeeds.
        serverPost("/api/user/register", """{"username":"amy","nickname":"amy","phone":"13912345678","password":"secret1"}""")
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.username_input).setText("amy")
        login.findViewById<EditText>(R.id.password_input).setText("secret1")
        login.findViewById<View>(R.id.username_login_button).performClick()
        waitUntil { login.isFinishing }

        val home = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val list = home.get().findViewById<RecyclerView>(R.id.stock_list)
        waitUntil { priced(home.get()) }
        // Takes the first two hot stocks that loaded; the follow tab must then list them in this
        // order.
        val (first, second) = home.get().currentStocks
        for (i in 0..1) {
            row(list, i).findViewById<View>(R.id.follow_button).performClick()
            waitUntil { toast() == "已成功添加 ${listOf(first, second)[i].name} 到自选股" }
        }
        home.get().bottomNav.selectedItemId = R.id.nav_follow
        waitUntil { home.get().currentStocks.map { it.code } == listOf(first.code, second.code) && priced(home.get()) }
        // On the follow tab the button reads "-", and a click removes the stock from the list at
        // once.
        assertEquals("-", text(row(list, 0), R.id.follow_button))
        row(list, 0).findViewById<View>(R.id.follow_button).performClick()
        assertEquals(listOf(second.code), home.get().currentStocks.map { it.code })

        val profile = Robolectric.buildActivity(ProfileActivity::class.java).setup()
        waitUntil { text(profile.get().window.decorView, R.id.nickname) == "amy" }
        // Both activities are fully destroyed, so the follow list seen next can only come from
        // stored data.
        profile.pause().stop().destroy()
        home.pause().stop().destroy()

        val relaunch = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // With a session stored, LoginActivity goes straight to HomeActivity.
        assertEquals(HomeActivity::class.java.name, shadowOf(relaunch).nextStartedActivity.component!!.className)
        val again = home()
        again.bottomNav.selectedItemId = R.id.nav_follow
        // A new HomeActivity shows the stored follow list as soon as the tab is selected, with no
        // wait.
        assertEquals(listOf(second.code), again.currentStocks.map { it.code })
    }
}
