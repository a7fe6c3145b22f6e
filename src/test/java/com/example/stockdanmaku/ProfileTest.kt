/*
 * Exercises ProfileActivity against the HTTP and WebSocket server behind StubServer: user info,
 * avatar picking, nickname edits, band settings, reconnect, update download and install, logout
 * and account deletion. Helpers log the seeded admin in, start DanmakuServiceV2 and wait until it
 * reports an authenticated socket, and click views in activities and dialogs. Looper time moves
 * only through idle, which runs posted polls and status checks, while waitUntil covers replies
 * that arrive later. Results are read from shadows, SecurePrefs, the service's private fields by
 * reflection, and the server's own endpoints.
 */
package com.example.stockdanmaku

import android.app.Activity
import android.app.Dialog
import android.app.DownloadManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import java.time.Duration
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBitmapFactory
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import stubserver.Sockets
import stubserver.StubServer

/** ProfileActivity and its update flow, opened the way HomeActivity opens it, against the stand-in server. */
class ProfileTest : AppTest() {
    /**
     * Reads a server endpoint directly with a bearer token, bypassing the app, so tests can check
     * what the server itself recorded; use closes the response.
     */
    private fun get(url: String, token: String): JSONObject =
        OkHttpClient().newCall(Request.Builder().url(url).header("Authorization", "Bearer $token").build()).execute().use { JSONObject(it.body!!.string()) }

    /** Logs the seeded admin in at the stand-in and keeps the token where the app keeps it. */
    private fun login(): String {
        val token = serverPost("/api/user/login", """{"username":"admin","password":"admin123"}""").getString("token")
        // Stored under the key the screens read, so the app's later requests go out as admin.
        SecurePrefs.getInstance(app).encode("token", token)
        return token
    }

    private fun startService(): ServiceController<DanmakuServiceV2> {
        // Overlay permission is granted first; the service is then created and sent one start
        // command with start id 1.
        ShadowSettings.setCanDrawOverlays(true)
        val service = Robolectric.buildService(DanmakuServiceV2::class.java, Intent().putExtra("userId", "admin")).create().startCommand(0, 1)
        // The service writes ws_authenticated into danmaku_settings once its socket is accepted,
        // so callers begin only after the server knows the user.
        waitUntil { app.getSharedPreferences("danmaku_settings", 0).getBoolean("ws_authenticated", false) }
        return service
    }

    private fun openProfile() = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()

    /**
     * Depth-first search for the first view of the given type, used where a dialog's field has no
     * known id, as in the nickname editor.
     */
    private fun <T : View> View.find(type: Class<T>): T? = if (type.isInstance(this)) type.cast(this)
        else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).find(type) } }

    private fun click(dialog: Dialog, id: Int) = dialog.findViewById<View>(id).performClick()
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * Moves the main looper's clock on by the given seconds, running every task that falls due;
     * with 0 it runs only what is already due.
     */
    private fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
    /**
     * Reads a private field by reflection, to check what the running service actually applied.
     */
    private fun field(o: Any, name: String): Any? = o.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(o)

    @Test
    fun showsUserInfoAndServiceState() {
        val token = login()
        // Marking user 1 as VIP on the server is what makes the badge appear once the profile
        // loads.
        serverPost("/api/admin/users/set-vip", """{"userId":1,"isVip":true}""", token)
        val service = startService()

        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // Selecting the profile tab makes HomeActivity start ProfileActivity, and that very intent
        // is used to build it.
        home.bottomNav.selectedItemId = R.id.nav_profile
        val profile = Robolectric.buildActivity(ProfileActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        waitUntil { profile.findViewById<View>(R.id.vip_badge).visibility == View.VISIBLE }
        assertEquals("管理员", profile.findViewById<TextView>(R.id.nickname).text.toString())
        // The ID line shows the account's phone number, not its numeric id.
        assertEquals("ID: 13800000000", profile.findViewById<TextView>(R.id.user_id).text.toString())
        waitUntil { profile.findViewById<TextView>(R.id.server_status_text).text == "已连接" }

        // The menu row that stops the band: the service goes, and the indicator follows its last report.
        profile.click(R.id.menu_my_follow)
        assertEquals(DanmakuServiceV2::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertEquals("弹幕已退出", ShadowToast.getTextOfLatestToast())
        service.destroy()
        waitUntil { profile.findViewById<TextView>(R.id.server_status_text).text == "未连接" }
    }

    @Test
    fun serverStatusChecksEndWithTheScreen() {
        val screen = Robolectric.buildActivity(ProfileActivity::class.java).setup()
        val status = screen.get().findViewById<TextView>(R.id.server_status_text)
        waitUntil { status.text == "已连接" }
        // After destroy, the text is reset and the stored state set to connected; a check still
        // scheduled would rewrite the text within these 6 s, so the unchanged text shows the
        // checks ended.
        screen.pause().stop().destroy()
        status.text = "-"
        app.getSharedPreferences("danmaku_settings", 0).edit().putBoolean("ws_connected", true).putBoolean("ws_authenticated", true).commit()
        idle(6)
        assertEquals("-", status.text.toString())
    }

    @Test
    fun galleryAvatarIsCheckedScaledShownAndKept() {
        val profile = openProfile()
        fun pick(file: File) {
            profile.click(R.id.avatar)
            click(ShadowDialog.getLatestDialog(), R.id.btn_gallery)
            val pick = shadowOf(profile).nextStartedActivityForResult
            assertEquals(Intent.ACTION_PICK, pick.intent.action)
            shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        // 1024 * 1024 + 1 bytes is one byte over 1 MB, so the size check refuses the file.
        val big = File(app.cacheDir, "big.png").apply { writeBytes(ByteArray(1024 * 1024 + 1)) }
        pick(big)
        assertEquals("图片大小不能超过 1MB", ShadowToast.getTextOfLatestToast())
        // Small enough, but the .bmp type is refused.
        val bmp = File(app.cacheDir, "a.bmp").apply { writeBytes(ByteArray(10)) }
        pick(bmp)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("不支持的图片格式"))

        val png = File(app.cacheDir, "a.png").apply { writeBytes(ByteArray(10)) }
        // The decoder is told this file is 3000 × 1500; it is shown at 2000 × 1000, scaled down
        // with its 2:1 aspect kept.
        ShadowBitmapFactory.provideWidthAndHeightHints(Uri.fromFile(png), 3000, 1500)
        pick(png)
        val shown = (profile.findViewById<ImageView>(R.id.avatar).drawable as BitmapDrawable).bitmap
        assertEquals(2000 to 1000, shown.width to shown.height)
        // A freshly opened profile shows the same 2000-wide picture, so the scaled image is
        // stored, not only displayed.
        val kept = openProfile().findViewById<ImageView>(R.id.avatar).drawable as BitmapDrawable
        assertEquals(2000, kept.bitmap.width)
    }

    @Test
    fun cameraThumbnailBecomesTheAvatar() {
        val profile = openProfile()
        profile.click(R.id.avatar)
        click(ShadowDialog.getLatestDialog(), R.id.btn_camera)
        val shot = shadowOf(profile).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.action)
        val thumb = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888)
        // The camera returns only a thumbnail in the data extra; a 160 × 120 one is shown and kept
        // at its own size.
        shadowOf(profile).receiveResult(shot.intent, Activity.RESULT_OK, Intent().putExtra("data", thumb))
        assertEquals(160, (profile.findViewById<ImageView>(R.id.avatar).drawable as BitmapDrawable).bitmap.width)
        assertEquals(160, (openProfile().findViewById<ImageView>(R.id.avatar).drawable as BitmapDrawable).bitmap.width)
    }

    @Test
    fun nicknameEdit() {
        val token = login()
        val profile = openProfile()
        val shownName = profile.findViewById<TextView>(R.id.nickname)
        waitUntil { shownName.text == "管理员" }
        fun edit(name: String) {
            profile.click(R.id.nickname)
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            // The dialog's text field is found by type in the window's view tree.
            dialog.window!!.decorView.find(EditText::class.java)!!.setText(name)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            idle()
        }
        // The refusals are a blank name, nine characters where eight is the limit, and a banned
        // word; each leaves the shown name as it was.
        for ((name, refusal) in listOf(" " to "昵称不能为空", "一二三四五六七八九" to "昵称不能超过 8 个汉字", "赌博" to "昵称包含违规内容")) {
            edit(name)
            assertEquals(refusal, ShadowToast.getTextOfLatestToast())
            assertEquals("管理员", shownName.text.toString())
        }
        // An accepted name shows at once, is kept in SecurePrefs, and in time reaches the server.
        edit("新名字")
        assertEquals("新名字", shownName.text.toString())
        assertEquals("新名字", SecurePrefs.getInstance(app).decodeString("nickname"))
        waitUntil { get("https://backend.example/api/user/info", token).getString("nickname") == "新名字" }
    }

    @Test
    fun settingsChangeTheRunningBand() {
        val service = startService()
        val profile = openProfile()
        profile.click(R.id.menu_settings)
        click(ShadowDialog.getLatestDialog(), R.id.btn_speed)
        val speed = ShadowDialog.getLatestDialog()
        click(speed, R.id.radio_fast)
        click(speed, R.id.btn_confirm)
        idle()
        // The fast option lands in the running service's danmakuSpeed as 548f (274f × 2), without
        // restarting the service.
        assertEquals(274f * 2, field(service.get(), "danmakuSpeed"))

        profile.click(R.id.menu_settings)
        click(ShadowDialog.getLatestDialog(), R.id.btn_color)
        click(ShadowDialog.getLatestDialog(), R.id.color_blue)
        idle()
        // 0xFFAAAAFF is beyond Int's range, so Kotlin reads it as a Long, and toInt() gives the
        // signed ARGB int that currentTextColor returns.
        assertEquals(0xFFAAAAFF.toInt(), (field(service.get(), "danmakuText1") as TextView).currentTextColor)
    }

    @Test
    fun reconnectButtonReconnectsTheService() {
        val service = startService()
        // The one socket the service has opened so far, read under the server lock because socket
        // callbacks change this set on other threads.
        val first = synchronized(StubServer.lock) { Sockets.open.single() }
        val profile = openProfile()
        profile.click(R.id.reconnect_btn)
        assertEquals("正在重新连接弹幕服务...", ShadowToast.getTextOfLatestToast())
        val reconnect = shadowOf(app).nextStartedService
        assertEquals("RECONNECT", reconnect.action)
        // The RECONNECT command is delivered to the running service as start id 2.
        service.withIntent(reconnect).startCommand(0, 2)
        // The clock moves on while waiting: the old socket's end may push the reconnect back to its 10 s step.
        waitUntil { idle(1); synchronized(StubServer.lock) { Sockets.open.any { it !== first && it.authed } } }
    }

    @Test
    fun aboutOpensTheAboutPage() {
        val profile = openProfile()
        profile.click(R.id.menu_about)
        val page = Robolectric.buildActivity(WebViewActivity::class.java, shadowOf(profile).nextStartedActivity).setup().get()
        assertEquals("关于我们", page.findViewById<TextView>(R.id.title).text.toString())
        assertTrue(shadowOf(page.findViewById<WebView>(R.id.web_view)).lastLoadDataWithBaseURL.data.contains(">V1.0.0<"))
    }

    @Test
    fun updateCheckSaysLatestWhenTheServerIsNotNewer() {
        val profile = openProfile()
        profile.click(R.id.menu_update)
        waitUntil { ShadowToast.getTextOfLatestToast() == "当前已是最新版本" }
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    private fun offerUpdate(force: Boolean): android.app.AlertDialog {
        serverPost("/api/v2/version", """{"version":"1.1.0","minSupportedVersion":"1.0.0",
            "updateUrl":"https://updates.example/app.apk","forceUpdate":$force,"releaseNotes":"修复问题"}""", login())
        openProfile().click(R.id.menu_update)
        waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    @Test
    fun updateDownloadsWithProgressAndInstalls() {
        // An earlier update's package still in Downloads gives way to the new download.
        val apk = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "stock_danmaku_update.apk")
        // Five bytes stand for an earlier package; confirming the offer has to delete them.
        apk.parentFile!!.mkdirs(); apk.writeBytes(ByteArray(5))
        val offer = offerUpdate(true)
        assertEquals("发现新版本 1.1.0", shadowOf(offer).title)
        // A forced update cannot be put off: its negative button is hidden.
        assertEquals(View.GONE, offer.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(apk.exists())

        val progress = ShadowAlertDialog.getLatestAlertDialog()
        val dm = shadowOf(app.getSystemService(DownloadManager::class.java))
        // Download id 0 is the request the confirm button queued, carrying the offered URL.
        val download = shadowOf(dm.getRequest(0))
        assertEquals(Uri.parse("https://updates.example/app.apk"), download.uri)
        download.status = DownloadManager.STATUS_PENDING
        // Each second of looper time lets the progress poll read the row; a pending download keeps
        // the dialog up.
        idle(1)
        assertTrue(progress.isShowing)
        download.status = DownloadManager.STATUS_RUNNING
        download.totalSize = 1000
        download.bytesSoFar = 350
        idle(1)
        assertTrue(progress.isShowing)
        val bar = progress.findViewById<ProgressBar>(android.R.id.progress)
        // 350 of 1000 bytes gives 35, shown on the bar and as "35%" in the label beside it.
        assertEquals(35, bar.progress)
        assertEquals("35%", ((bar.parent as ViewGroup).getChildAt(1) as TextView).text.toString())
        download.status = DownloadManager.STATUS_PAUSED
        idle(1)
        // Paused is not an end state, so the dialog stays.
        assertTrue(progress.isShowing)

        // Once the download is seen finished, polling stops: later changes to its row are not read.
        download.status = DownloadManager.STATUS_SUCCESSFUL
        idle(1)
        assertFalse(progress.isShowing)
        download.status = DownloadManager.STATUS_RUNNING
        download.bytesSoFar = 900
        idle(2)
        // The later row of 900 bytes is never read, so the bar stays at 35.
        assertEquals(35, bar.progress)

        val done = shadowOf(app).registeredReceivers.single { it.intentFilter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE) }
        // The completion receiver is registered exported, so DownloadManager's broadcast can reach
        // it.
        assertTrue(done.flags and Context.RECEIVER_EXPORTED != 0)
        apk.writeBytes(ByteArray(10))
        ShadowEnvironment.setExternalStorageDirectory(apk.parentFile!!.parentFile!!.toPath()) // one root, as on a device
        val pm = shadowOf(app.packageManager)
        pm.getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature("0102"))
        // The installed app and the downloaded archive carry the same package name and signature;
        // with both matching, the completion leads to an install intent.
        pm.setPackageArchiveInfo(apk.path, PackageInfo().apply { packageName = app.packageName; signatures = arrayOf(Signature("0102")) })
        download.status = DownloadManager.STATUS_SUCCESSFUL
        // The broadcast names download id 0, the one queued above.
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L))
        idle()
        val install = shadowOf(app).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", install.type)
        assertFalse(progress.isShowing)
    }

    @Test
    fun optionalUpdateCanBePutOff() {
        val offer = offerUpdate(false)
        // An optional update can be cancelled and offers a later button.
        assertTrue(shadowOf(offer).isCancelable)
        assertEquals("稍后再说", offer.getButton(DialogInterface.BUTTON_NEGATIVE).text.toString())
    }

    @Test
    fun logoutEndsTheSessionOnServerAndDevice() {
        val token = login()
        val profile = openProfile()
        profile.click(R.id.logout_button)
        waitUntil { profile.isFinishing }
        assertNull(SecurePrefs.getInstance(app).decodeString("token"))
        assertEquals(DanmakuServiceV2::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // The old token still reads the admin stats, which now count no one online, so the server
        // ended the session too.
        assertEquals(0, get("https://app-server.example/api/admin/stats", token).getInt("onlineUsers"))
    }

    @Test
    fun deleteAccountEndsTheSessionOnServerAndDevice() {
        val token = login()
        val profile = openProfile()
        profile.click(R.id.delete_account_button)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { profile.isFinishing }
        assertEquals("账号注销成功", ShadowToast.getTextOfLatestToast())
        assertNull(SecurePrefs.getInstance(app).decodeString("token"))
        // After deletion the server answers the old token with code 401.
        assertEquals(401, get("https://backend.example/api/user/info", token).getInt("code"))
    }

    @Test
    fun refusedLogoutAndDeleteKeepTheDeviceSession() {
        // A token the server rejects makes both the delete and the logout request fail.
        SecurePrefs.getInstance(app).encode("token", "expired")
        val profile = openProfile()
        profile.click(R.id.delete_account_button)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "注销账号失败" }
        profile.click(R.id.logout_button)
        // A failed logout shows a dialog instead of leaving, and the token stays until that
        // dialog's confirm button finishes the screen and clears it.
        waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertFalse(profile.isFinishing)
        assertEquals("expired", SecurePrefs.getInstance(app).decodeString("token"))
        click(ShadowAlertDialog.getLatestAlertDialog(), R.id.btnConfirm)
        assertTrue(profile.isFinishing)
        assertNull(SecurePrefs.getInstance(app).decodeString("token"))
    }
}
