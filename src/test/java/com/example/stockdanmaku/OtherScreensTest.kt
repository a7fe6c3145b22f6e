/*
 * Drives screens that are built straight through Robolectric's activity lifecycle, and checks what
 * each shows, starts or broadcasts. Clicks go through real views and dialogs, and results are read
 * back from Robolectric shadows: the latest dialog and toast, the next started activity or
 * service, and sent broadcasts. The last test runs a standalone Kotlin program by reflection and
 * captures its console output.
 */
package com.example.stockdanmaku

import android.app.AlertDialog
import android.content.res.Configuration
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.TextView
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

/** The screens nothing in the app starts, each started the way Android would, and the local-search program. */
class OtherScreensTest : AppTest() {
    /**
     * Runs every task already due on the main looper without moving its clock, so posted UI work
     * is done before the next assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun mainAsksForOverlayPermissionAndOpensItsSettings() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // With no overlay permission granted, setup alone makes MainActivity show this dialog.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("需要悬浮窗权限", shadowOf(dialog).title)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(1001, request.requestCode)
        assertEquals("package:com.example.stockdanmaku", request.intent.dataString)
        // Coming back with result code 0 (RESULT_CANCELED) and no data, while the permission is
        // still missing, gives the refusal toast.
        shadowOf(main).receiveResult(request.intent, 0, null)
        assertEquals("需要悬浮窗权限才能显示弹幕", ShadowToast.getTextOfLatestToast())

        // Once overlays are allowed, a second MainActivity opens no dialog of its own, so the
        // latest dialog is still the first one.
        ShadowSettings.setCanDrawOverlays(true)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(ShadowDialog.getLatestDialog() === dialog)
    }

    @Test
    fun mainGuestLoginStartsTheServiceWithAGuestId() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.guest_login_button).performClick()
        val service = shadowOf(app).nextStartedService
        assertEquals(DanmakuServiceV2::class.java.name, service.component!!.className)
        // The guest id is the fixed prefix followed by exactly eight digits.
        assertTrue(service.getStringExtra("userId")!!.matches(Regex("游客\\d{8}")))
        assertTrue(main.isFinishing)
    }

    @Test
    fun mainWechatLoginGoesToTheSdkWhichFindsNoWechat() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.wechat_login_button).performClick()
        // No WeChat app is installed, so the SDK's send fails and logs under its own tag, and
        // MainActivity neither starts anything nor closes.
        assertTrue(ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").any { it.msg.startsWith("sendReq failed") })
        assertNull(shadowOf(main).nextStartedActivity)
        assertFalse(main.isFinishing)
    }

    @Test
    fun vipPlanChoiceAndBuyButtonOnlyShowAMessage() {
        val vip = Robolectric.buildActivity(VipActivity::class.java).setup().get()
        val buy = vip.findViewById<View>(R.id.vip_button)
        buy.performClick()
        // Before any choice the buy button reports the monthly plan; each price view then switches
        // the plan the next click reports.
        assertEquals("开通月度会员", ShadowToast.getTextOfLatestToast())
        vip.findViewById<View>(R.id.yearly_price).performClick()
        buy.performClick()
        assertEquals("开通年度会员", ShadowToast.getTextOfLatestToast())
        vip.findViewById<View>(R.id.monthly_price).performClick()
        buy.performClick()
        assertEquals("开通月度会员", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(vip).nextStartedActivity)
    }

    @Test
    fun apiTestShowsSearchAndQuoteFromTheServer() {
        val screen = Robolectric.buildActivity(ApiTestActivity::class.java).setup().get()
        val result = screen.findViewById<TextView>(R.id.test_result)
        // The screen queries the server on its own when it starts; either a timestamp line or a
        // failure word in the result ends the wait.
        waitUntil { result.text.contains("更新时间") || result.text.contains("失败") }
        // No stock on the server is named or coded "涨停", so the search reports an empty result.
        assertTrue(result.text.startsWith("搜索结果为空，API可能不可用\n\n单个股票测试:\n浦发银行 (600000)\n价格: "))
    }

    @Test
    fun pipEntersPictureInPictureThenBroadcastsAndFinishes() {
        val pip = Robolectric.buildActivity(PipModeActivity::class.java).setup().get()
        assertTrue(pip.isInPictureInPictureMode)
        // The mode change is delivered by hand, and it sends one broadcast limited to this app's
        // package.
        pip.onPictureInPictureModeChanged(true, Configuration(pip.resources.configuration))
        val sent = shadowOf(app).broadcastIntents.single()
        assertEquals("com.example.stockdanmaku.PIP_ENTERED", sent.action)
        assertEquals(app.packageName, sent.`package`)
        assertFalse(pip.isFinishing)
        // The finish is posted with a delay: not yet done at once, done after 300 ms of looper
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertTrue(pip.isFinishing)
    }

    @Test
    fun danmakuInputSendsTextToTheServiceAndRefusesEmptyInput() {
        val screen = Robolectric.buildActivity(DanmakuInputActivity::class.java).setup().get()
        val dialog = ShadowDialog.getLatestDialog()
        val send = dialog.findViewById<View>(R.id.send_button)
        // Whitespace-only text counts as empty: a toast, no service command, and the screen stays.
        dialog.findViewById<EditText>(R.id.danmaku_input).setText("   ")
        send.performClick()
        assertEquals("请输入弹幕内容", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedService)
        assertFalse(screen.isFinishing)

        // Surrounding spaces are trimmed before the text goes to the service on the public
        // channel, and then the screen closes.
        dialog.findViewById<EditText>(R.id.danmaku_input).setText(" 看多 ")
        send.performClick()
        val service = shadowOf(app).nextStartedService
        assertEquals("SEND_DANMAKU", service.action)
        assertEquals("看多", service.getStringExtra("content"))
        assertEquals("public", service.getStringExtra("channel"))
        assertEquals("弹幕发送成功", ShadowToast.getTextOfLatestToast())
        assertTrue(screen.isFinishing)
    }

    @Test
    fun localSearchProgramPrintsItsMatch() {
        val out = ByteArrayOutputStream()
        val saved = System.out
        // The program prints to System.out, so that is swapped for a UTF-8 buffer with autoflush;
        // the finally block restores it even if main throws.
        System.setOut(PrintStream(out, true, "UTF-8"))
        // Kotlin puts the top-level main of test_local_search.kt in the facade class
        // Test_local_searchKt as a static method, so it is looked up by that name and invoked with
        // a null receiver.
        try { Class.forName("Test_local_searchKt").getMethod("main").invoke(null) } finally { System.setOut(saved) }
        val printed = out.toString("UTF-8")
        assertTrue(printed.contains("Search result: [StockItem(code=600519, name=贵州茅台, fullCode=sh600519"))
        assertTrue(printed.contains("Result size: 1\n"))
    }
}
