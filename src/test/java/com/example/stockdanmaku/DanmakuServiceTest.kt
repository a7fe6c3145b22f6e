/*
 * Drives DanmakuServiceV2 through start intents, touches and broadcasts, then checks the window
 * manager's views, what the stub server stores and which sockets it holds. The service adds a band
 * and a float button as window views 0 and 1, and an input panel as view 2 while it is open. Every
 * test calls start() first, which waits for both views and for an authenticated socket for the
 * user. stop() destroys the service after each test.
 */
package com.example.stockdanmaku

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import com.google.gson.Gson
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import stubserver.Sockets
import stubserver.StubServer

class DanmakuServiceTest : AppTest() {
    private var controller: ServiceController<DanmakuServiceV2>? = null
    private val svc get() = controller!!.get()
    /**
     * The views come from the window manager's shadow in the order they were added, so the indices
     * stay fixed while no view is removed.
     */
    private val views get() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views
    private val band get() = views[0] as ViewGroup
    /**
     * Each band child is a container whose first child is one track's TextView. shown reads only
     * tracks 0 and 1.
     */
    private fun track(i: Int) = (band.getChildAt(i) as ViewGroup).getChildAt(0) as TextView
    private val shown get() = listOf(track(0).text.toString(), track(1).text.toString())

    @After
    fun stop() { controller?.destroy() }

    /** Starts the service as LoginActivity does, with the overlay permission granted, and waits for the authenticated socket. */
    private fun start(user: String = "alice") {
        SecurePrefs.getInstance(app).encode("user_id", user)
        ShadowSettings.setCanDrawOverlays(true)
        // startCommand(0, 1) delivers the intent with start id 1, and later direct calls use ids 2
        // and 3.
        controller = Robolectric.buildService(DanmakuServiceV2::class.java, Intent().putExtra("userId", user)).create().startCommand(0, 1)
        await { views.size == 2 && socket(user) != null }
    }

    /** Like waitUntil, but moves the main looper's clock on too, so the service's delayed jobs run. */
    private fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Each pass moves simulated time on by 100 ms so postDelayed jobs fire, while the 20 s
            // wall-clock bound still ends a wait that never succeeds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    /**
     * Calls onStartCommand on the live instance, so the intent is handled on the test thread
     * before command returns.
     */
    private fun command(action: String, vararg extras: Pair<String, String>) =
        svc.onStartCommand(Intent(action).apply { extras.forEach { putExtra(it.first, it.second) } }, 0, 2)

    /**
     * Only an authenticated socket counts. A socket that is connected but not yet authed gives
     * null, so start() waits through the auth step.
     */
    private fun socket(user: String) = synchronized(StubServer.lock) { Sockets.open.firstOrNull { it.authed && it.userId == user } }
    private fun channelsOf(user: String) = synchronized(StubServer.lock) { socket(user)?.channels?.toSet() }
    /**
     * Stores a post on the public channel directly in the server, as another client's message
     * would arrive.
     */
    private fun post(user: String, content: String) = synchronized(StubServer.lock) { StubServer.post(user, content, "public") }

    /**
     * The list is filtered while synchronized on itself, so the snapshot is taken as one block.
     */
    private fun statuses() = shadowOf(app).broadcastIntents.let { synchronized(it) { it.filter { i -> i.action == "com.example.stockdanmaku.WEBSOCKET_STATUS" } } }
    /**
     * The latest status broadcast decides, and an absent extra reads as false. With no status
     * broadcast yet, last() throws.
     */
    private fun status() = statuses().last().let { it.getBooleanExtra("is_connected", false) to it.getBooleanExtra("is_authenticated", false) }

    /** The answer to ProfileActivity's question. */
    private fun query(): Pair<Boolean, Boolean> {
        // The broadcast count is taken before asking, so the wait ends on a new answer rather than
        // an older one.
        val n = statuses().size
        app.sendBroadcast(Intent("com.example.stockdanmaku.QUERY_WEBSOCKET_STATUS").setPackage(app.packageName))
        await { statuses().size > n }
        return status()
    }

    /**
     * forceLogin:true is the request that ends the running service's session in
     * loggedInElsewhereStopsTheServiceAndClearsTheSession.
     */
    private fun login(force: Boolean = false) = serverPost("/api/user/login", """{"username":"admin","password":"admin123","forceLogin":$force}""")

    private fun touch(v: View, action: Int, x: Float, y: Float) = v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))

    @Test
    fun startShowsNotificationBandAndButtonAndSubscribesFollowedStocks() {
        app.getSharedPreferences("follow_stocks_alice", Context.MODE_PRIVATE).edit().putString("follow_stocks",
            Gson().toJson(listOf(Stock(1, "sh600519", "贵州茅台", 0.0, 0.0, 0.0, 0), Stock(2, "000001", "平安银行", 0.0, 0.0, 0.0, 0)))).commit()
        start()
        assertEquals("弹幕服务运行中", shadowOf(shadowOf(svc).lastForegroundNotification).contentText)
        assertEquals(View.VISIBLE, band.visibility)
        assertEquals(View.VISIBLE, views[1].visibility)
        await { channelsOf("alice") == setOf("stock:600519", "stock:000001") }
        assertEquals(true to true, status())
    }

    @Test
    fun historyAndLiveDanmakuScrollOnTheBandWithRepeatCounts() {
        // Identical history posts merge into one item with a count, so two copies show as "历史一
        // ×2".
        post("bob", "历史一"); post("bob", "历史一"); post("bob", "历史二")
        start()
        await { shown.contains("历史一 ×2") }
        post("carol", "直播"); post("carol", "直播")
        await { shown.contains("直播 ×2") }
    }

    @Test
    fun sendsFromInputPanelAndIntentOverTheSocketWithoutShowingTheEchoTwice() {
        start()
        // Holding the button down until the panel opens counts as a long press.
        touch(views[1], MotionEvent.ACTION_DOWN, 10f, 10f)
        await { views.size == 3 }
        touch(views[1], MotionEvent.ACTION_UP, 10f, 10f)
        assertEquals(View.VISIBLE, band.visibility) // the long press's release is no tap
        val panel = views[2]
        panel.findViewById<View>(R.id.send_button).performClick()
        // Sending an empty field only shows a toast, and nothing reaches the server.
        assertEquals("请输入弹幕内容", ShadowToast.getTextOfLatestToast())
        // The content is trimmed before sending. After a send the panel closes, so views drops
        // back to 2.
        panel.findViewById<EditText>(R.id.danmaku_input).setText("  看涨  ")
        panel.findViewById<View>(R.id.send_button).performClick()
        await { stored("public") == listOf("alice" to "看涨") && views.size == 2 }
        // A second send within about a second is refused, as
        // sendChecksEmptyThrottleAndForbiddenWords shows, so this waits 1.1 s of wall-clock time.
        Thread.sleep(1100)
        command("SEND_DANMAKU", "content" to "一".repeat(40), "channel" to "stock:600519")
        // A 40-character content is stored as its first 30 characters.
        await { stored("stock:600519") == listOf("alice" to "一".repeat(30)) }
        // The server's echo of alice's own "看涨" is not counted again. Bob's copy then makes the
        // count 2 rather than 3, and "完" marks that both posts were handled.
        post("bob", "看涨"); post("bob", "完")
        await { svc.danmakuList.contains("完") }
        assertEquals(2, svc.danmakuCounter["看涨"])
        await { shown.contains("看涨 ×2") }
    }

    @Test
    fun sendChecksEmptyThrottleAndForbiddenWords() {
        start()
        command("SEND_DANMAKU", "content" to "")
        command("SEND_DANMAKU", "content" to "第一条")
        command("SEND_DANMAKU", "content" to "第二条")
        // Only "第一条" is ever stored: the empty content, the throttled second send and the
        // forbidden word all stay off the server.
        await { ShadowToast.getTextOfLatestToast() == "发送过于频繁，请稍后再试" }
        Thread.sleep(1100)
        command("SEND_DANMAKU", "content" to "赌博")
        await { ShadowToast.getTextOfLatestToast() == "弹幕内容包含违规词汇" && stored("public") == listOf("alice" to "第一条") }
    }

    @Test
    fun floatButtonTapTogglesTheBandAndDragMovesIt() {
        start()
        val button = views[1]
        // A press and release with no movement is a tap. The first tap hides the band with a
        // toast, and the second tap shows it again.
        touch(button, MotionEvent.ACTION_DOWN, 10f, 10f); touch(button, MotionEvent.ACTION_UP, 10f, 10f)
        assertEquals(View.GONE, band.visibility)
        assertEquals("弹幕已关闭", ShadowToast.getTextOfLatestToast())
        touch(button, MotionEvent.ACTION_DOWN, 10f, 10f); touch(button, MotionEvent.ACTION_UP, 10f, 10f)
        assertEquals(View.VISIBLE, band.visibility)
        val params = button.layoutParams as WindowManager.LayoutParams
        val (x, y) = params.x to params.y
        // A drag of (30, 40) pixels moves the button's layout params by exactly that amount. It is
        // not a tap, so the band stays visible and no panel opens.
        touch(button, MotionEvent.ACTION_DOWN, 10f, 10f); touch(button, MotionEvent.ACTION_MOVE, 40f, 50f); touch(button, MotionEvent.ACTION_UP, 40f, 50f)
        assertEquals(x + 30 to y + 40, params.x to params.y)
        assertEquals(View.VISIBLE, band.visibility)
        assertEquals(2, views.size)
    }

    @Test
    fun colourPreferenceAndSpeedBroadcastChangeTheRunningBand() {
        post("bob", "速度")
        start()
        await { shown.contains("速度") }
        // Committing the preference alone recolours the running band, with no broadcast, and the
        // new colour holds after a speed change.
        app.getSharedPreferences("danmaku_settings", Context.MODE_PRIVATE).edit().putInt("danmaku_color", Color.GREEN).commit()
        assertEquals(Color.GREEN, track(0).currentTextColor)
        val animations = { (0..1).flatMap { shadowOf(track(it)).animations } }
        val seen = animations()
        // Speed 2.0 gives the next scroll animation half the earlier duration, checked within 2
        // ms.
        app.sendBroadcast(Intent("com.example.stockdanmaku.DANMAKU_SPEED_CHANGED").setPackage(app.packageName).putExtra("speed", 2.0f))
        await { animations().size > seen.size }
        val slow = seen.last().duration
        val fast = (animations() - seen).first().duration
        assertEquals(slow / 2.0, fast.toDouble(), 2.0)
        assertEquals(Color.GREEN, track(0).currentTextColor)
    }

    @Test
    fun subscribeUnsubscribeAndReconnectCommandsAndStatusReports() {
        start()
        command("SUBSCRIBE_CHANNEL", "channel" to "stock:600000")
        // The plural form takes a string-array extra named "channels".
        svc.onStartCommand(Intent("SUBSCRIBE_CHANNEL").putStringArrayListExtra("channels", arrayListOf("stock:000002", "stock:300750")), 0, 3)
        await { channelsOf("alice") == setOf("stock:600000", "stock:000002", "stock:300750") }
        command("UNSUBSCRIBE_CHANNEL", "channel" to "stock:000002")
        await { channelsOf("alice") == setOf("stock:600000", "stock:300750") }
        val old = socket("alice")
        command("RECONNECT")
        // Straight after RECONNECT, before any new socket exists, the service reports itself
        // neither connected nor authenticated.
        assertEquals(false to false, query())
        // The new socket gets back all the channels the old one had.
        await { socket("alice").let { it != null && it !== old } && channelsOf("alice") == setOf("stock:600000", "stock:300750") }
        assertEquals(true to true, query())
    }

    @Test
    fun droppedSocketSendsOverHttpAndReconnects() {
        start()
        synchronized(StubServer.lock) { Sockets.closeAll() }
        await { status() == (false to false) }
        // With no socket open, the send goes over HTTP and reports success, and the service then
        // reconnects on its own.
        command("SEND_DANMAKU", "content" to "走HTTP")
        await { stored("public") == listOf("alice" to "走HTTP") && ShadowToast.getTextOfLatestToast() == "弹幕发送成功" }
        await { socket("alice") != null }
        assertEquals(true to true, status())
    }

    @Test
    fun silentServerLeadsToReconnect() {
        start()
        val old = socket("alice")
        // Sets the private last-heartbeat time 61 s in the past. Ten simulated seconds then let
        // the service notice the silence and open a new socket.
        DanmakuServiceV2::class.java.getDeclaredField("lastServerHeartbeatTime").apply { isAccessible = true }
            .setLong(svc, System.currentTimeMillis() - 61000) // as if nothing came for 61 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        await { socket("alice").let { it != null && it !== old } }
    }

    @Test
    fun loggedInElsewhereStopsTheServiceAndClearsTheSession() {
        // A token that the server really issued is stored, so the service runs as the logged-in
        // admin.
        SecurePrefs.getInstance(app).encode("token", login().getString("token"))
        start("admin")
        // The forced login elsewhere makes the service stop itself and remove the stored token.
        assertEquals(200, login(force = true).getInt("code"))
        await { shadowOf(svc).isStoppedBySelf }
        assertNull(SecurePrefs.getInstance(app).decodeString("token"))
    }

    @Test
    fun stoppingRemovesTheViewsAndTellsTheServerTheUserIsOffline() {
        SecurePrefs.getInstance(app).encode("token", login().getString("token"))
        start("admin")
        // The controller is set to null so that the @After step does not destroy the service a
        // second time.
        controller!!.destroy(); controller = null
        assertTrue(views.isEmpty())
        // A plain login succeeds (code 200) only after the destroyed service has reported admin
        // offline.
        await { login().getInt("code") == 200 }
    }
}
