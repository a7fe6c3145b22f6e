/*
 * Checks the admin dashboard and its tools against the server: stats refresh, the stock and ETF
 * update tasks with progress and errors, the version form, forbidden words, users, VIP, danmaku,
 * stock search and logout. Each test logs in through AdminLoginActivity and builds the dashboard
 * from the intent that login starts, so every dashboard holds a fresh admin token. Screens reached
 * from the dashboard are built from the intent its button started. Results arrive asynchronously,
 * so the tests wait on texts, toasts, dialog state or list sizes.
 */
package com.example.stockdanmaku

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

class AdminTest : AppTest() {
    @After
    fun restoreStockFile() {
        System.clearProperty("stub.stocks")
    }

    /** Logs in as admin/admin123 on AdminLoginActivity; returns the dashboard intent it starts. */
    private fun login(): Intent {
        val login = Robolectric.buildActivity(AdminLoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.etAdminUsername).setText("admin")
        login.findViewById<EditText>(R.id.etAdminPassword).setText("admin123")
        login.findViewById<View>(R.id.btnAdminLogin).performClick()
        // peek waits without taking the intent; the next call then consumes and returns it.
        waitUntil { shadowOf(login).peekNextStartedActivity() != null }
        return shadowOf(login).nextStartedActivity
    }
    /**
     * Logs in anew for every dashboard, so each dashboard gets its own admin token.
     */
    private fun dashboard() = Robolectric.buildActivity(AdminDashboardActivity::class.java, login()).setup().get()

    /** Clicks [button] on [from] and builds the screen it starts. */
    private fun <T : Activity> open(from: Activity, button: Int, cls: Class<T>): T {
        from.findViewById<View>(button).performClick()
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, intent.component!!.className)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    /**
     * Always reads from the newest dialog, so it sees a result dialog that has replaced the
     * progress one.
     */
    private fun dialogText(id: Int) = ShadowDialog.getLatestDialog().findViewById<TextView>(id).text.toString()
    private fun click(d: Dialog, id: Int) = d.findViewById<View>(id).performClick()
    private fun toastIs(s: String) = ShadowToast.showedToast(s)
    /** Clicks the dashboard's update [button] and confirms; returns the dialog shown next. */
    private fun startTask(d: Activity, button: Int): Dialog {
        // Clicks the button, then confirms in the confirm dialog, and returns the dialog shown
        // next, which is the task's progress dialog.
        d.findViewById<View>(button).performClick()
        click(ShadowDialog.getLatestDialog(), R.id.btnConfirm)
        return ShadowDialog.getLatestDialog()
    }

    private fun register(name: String, phone: String) = serverPost("/api/user/register", """{"username":"$name","password":"secret1","phone":"$phone","nickname":"$name"}""")

    private fun rows(layout: LinearLayout) = (0 until layout.childCount).map { layout.getChildAt(it) }

    @Test
    fun dashboardShowsServerStatsAndRefreshesOnReturn() {
        val controller = Robolectric.buildActivity(AdminDashboardActivity::class.java, login()).setup()
        val d = controller.get()
        // Before registration the server reports one user and no danmaku.
        waitUntil { text(d, R.id.tvTotalUsers) == "1" }
        assertEquals("0", text(d, R.id.tvTotalDanmakus))
        assertEquals("1.0.0", text(d, R.id.tvCurrentVersion))
        register("alice", "13900000001")
        serverPost("/api/v2/danmaku", """{"userId":"alice","content":"hello","channel":"public"}""")
        // Cycling the lifecycle back to resume makes the dashboard load its stats again, now 2
        // users and 1 danmaku.
        controller.pause().stop().restart().start().resume()
        waitUntil { text(d, R.id.tvTotalUsers) == "2" && text(d, R.id.tvTotalDanmakus) == "1" }
    }

    @Test
    fun stockTaskShowsProgressThenCounts() {
        val d = dashboard()
        // Counts lines that are not comments and whose fourth comma field exists and is not ETF;
        // for example "a,b,c,ETF" and a line with three fields are not counted.
        val stocks = File("stubs/data/stocks.csv").readLines().count { !it.startsWith("#") && it.split(",").getOrNull(3).let { s -> s != null && s != "ETF" } }
        val progress = startTask(d, R.id.btnImportStocks)
        assertEquals("正在更新股票 - 巨潮资讯", dialogText(R.id.tvTitle))
        waitUntil { progress.findViewById<ProgressBar>(R.id.progressBar).progress > 0 }
        // The progress dialog closes and a new dialog holds the result.
        waitUntil { !progress.isShowing }
        assertEquals("更新成功", dialogText(R.id.tvTitle))
        // Every stock is already stored, so all are skipped and the total equals the skipped
        // count.
        assertEquals("更新完成！\n\n新增：0\n更新：0\n删除（退市）：0\n跳过：$stocks\n总计：$stocks\n", dialogText(R.id.tvMessage))
    }

    @Test
    fun etfUpdateShowsItsCountsAndAFailingTaskShowsItsError() {
        val d = dashboard()
        // ETF lines are those whose fourth field is exactly ETF.
        val etfs = File("stubs/data/stocks.csv").readLines().count { it.split(",").getOrNull(3) == "ETF" }
        startTask(d, R.id.btnUpdateEtf)
        waitUntil { dialogText(R.id.tvTitle) == "更新成功" }
        // Unlike the stock message, this message has no trailing newline.
        assertEquals("ETF更新完成！\n\n新增：0\n更新：0\n跳过：$etfs\n总计：$etfs", dialogText(R.id.tvMessage))

        // Pointing the property at a missing path makes the next task fail with that path in its
        // message.
        System.setProperty("stub.stocks", "/nonexistent/stocks.csv")
        startTask(d, R.id.btnImportStocks)
        waitUntil { dialogText(R.id.tvTitle) == "更新失败" }
        assertEquals("数据文件不存在: /nonexistent/stocks.csv", dialogText(R.id.tvMessage))

        // The admin signs in again elsewhere while a task runs: its progress is refused, and polling ends.
        System.clearProperty("stub.stocks")
        val progress = startTask(d, R.id.btnImportStocks)
        waitUntil { progress.findViewById<ProgressBar>(R.id.progressBar).progress > 0 }
        serverPost("/api/admin/login", """{"username":"admin","password":"admin123","forceLogin":true}""")
        waitUntil { !progress.isShowing }
        assertEquals("更新失败", dialogText(R.id.tvTitle))
        assertEquals("未授权或登录已过期", dialogText(R.id.tvMessage))
    }

    @Test
    fun savedVersionIsWhatTheUpdateCheckSees() {
        val d = dashboard()
        // "登录成功", then "版本信息已更新" from onCreate and onResume: the form is filled and stays
        waitUntil { ShadowToast.shownToastCount() == 3 }
        assertEquals("1.0.0", text(d, R.id.tvLatestVersion))
        d.findViewById<EditText>(R.id.etVersion).setText("2.1.0")
        d.findViewById<View>(R.id.btnSaveVersion).performClick()
        // Only the version is filled, so saving is refused with a toast.
        assertTrue(toastIs("请填写完整的版本信息"))

        d.findViewById<EditText>(R.id.etUpdateUrl).setText("https://updates.example/app.apk")
        d.findViewById<EditText>(R.id.etReleaseNotes).setText("新功能")
        d.findViewById<android.widget.Switch>(R.id.swForceUpdate).isChecked = true
        d.findViewById<View>(R.id.btnSaveVersion).performClick()
        // Saving updates the shown latest version and URL once the server answers.
        waitUntil { text(d, R.id.tvLatestVersion) == "2.1.0" }
        assertEquals("https://updates.example/app.apk", text(d, R.id.tvUpdateUrl))

        var seen: UpdateInfo? = null
        // The app's own update check must see the saved values; minSupportedVersion stays 1.0.0
        // because the form didn't change it.
        VersionUpdateManager(app).forceCheckForUpdate { seen = it }
        waitUntil { seen != null }
        assertEquals(UpdateInfo("2.1.0", "1.0.0", "https://updates.example/app.apk", true, "新功能"), seen)
    }

    @Test
    fun forbiddenWordsUploadViewAndSave() {
        val d = dashboard()
        d.findViewById<View>(R.id.btnUploadForbiddenWords).performClick()
        val pick = shadowOf(d).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        assertEquals("text/*", pick.intent.type)
        // Four lines, one of them blank; the count below is 3, so blank lines aren't counted,
        // while the editor shows the text exactly as uploaded.
        val file = File.createTempFile("words", ".txt").apply { deleteOnExit(); writeText("股托\n荐股\n\n保本") }
        // Hands the file back as the result of the picker request.
        shadowOf(d).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        waitUntil { toastIs("禁忌词库上传成功") }

        val words = open(d, R.id.btnViewForbiddenWords, ForbiddenWordsActivity::class.java)
        waitUntil { text(words, R.id.tvWordCount) == "共 3 个禁忌词" }
        assertEquals("股托\n荐股\n\n保本", text(words, R.id.etForbiddenWords))
        words.findViewById<EditText>(R.id.etForbiddenWords).setText("赌博\n诈骗")
        words.findViewById<View>(R.id.btnSave).performClick()
        waitUntil { toastIs("禁忌词库保存成功") }
        // The count follows the saved text.
        assertEquals("共 2 个禁忌词", text(words, R.id.tvWordCount))

        // A new screen shows the saved words, so the save reached the server.
        val again = open(d, R.id.btnViewForbiddenWords, ForbiddenWordsActivity::class.java)
        waitUntil { text(again, R.id.etForbiddenWords) == "赌博\n诈骗" }
    }

    @Test
    fun usersListSearchAndDeleteAfterConfirmation() {
        register("alice", "13900000001"); register("bob", "13900000002")
        val u = open(dashboard(), R.id.btnManageUsers, UserManagementActivity::class.java)
        val list = u.findViewById<LinearLayout>(R.id.userListLayout)
        // Three rows: the two registered users plus the one user the server already had.
        waitUntil { list.childCount == 3 }
        u.findViewById<EditText>(R.id.etSearch).setText("alice")
        u.findViewById<View>(R.id.btnSearch).performClick()
        waitUntil { list.childCount == 1 }
        assertEquals("alice", rows(list)[0].findViewById<TextView>(R.id.tvNickname).text.toString())

        rows(list)[0].findViewById<View>(R.id.btnDelete).performClick()
        assertEquals("确定要删除这个用户吗？", dialogText(R.id.tvMessage))
        click(ShadowDialog.getLatestDialog(), R.id.btnConfirm)
        waitUntil { toastIs("用户删除成功") }
        // With the search still set to alice, the list then holds only the "未找到用户" text row, which
        // has no tvNickname.
        waitUntil { list.childCount == 1 && list.getChildAt(0).findViewById<View>(R.id.tvNickname) == null }
        assertEquals("未找到用户", (list.getChildAt(0) as TextView).text.toString())
        u.findViewById<View>(R.id.btnRefresh).performClick()
        // Refresh drops the filter and shows the two remaining users.
        waitUntil { list.childCount == 2 }
    }

    @Test
    fun vipGrantAndRevokeShowOnTheUsersProfile() {
        register("alice", "13900000001"); register("bob", "13900000002")
        // alice's token is stored on the device so that ProfileActivity later loads her profile.
        val token = serverPost("/api/user/login", """{"username":"alice","password":"secret1"}""").getString("token")
        SecurePrefs.getInstance(app).encode("token", token)
        val v = open(dashboard(), R.id.btnManageVip, VipManagementActivity::class.java)
        val list = v.findViewById<RecyclerView>(R.id.recyclerViewUsers)
        waitUntil { list.adapter!!.itemCount == 3 }
        v.findViewById<EditText>(R.id.etSearch).setText("alice")
        v.findViewById<View>(R.id.btnSearch).performClick()
        waitUntil { list.adapter!!.itemCount == 1 && list.childCount == 1 }

        fun toggle(message: String, toast: String, badge: String) {
            list.getChildAt(0).findViewById<View>(R.id.btnToggleVip).performClick()
            assertEquals(message, dialogText(R.id.tvMessage))
            click(ShadowDialog.getLatestDialog(), R.id.btnConfirm)
            waitUntil { toastIs(toast) }
            // After a toggle the list reloads unfiltered with all three users, so alice's row is
            // found by the start of tvUsername, which shows username and then phone.
            waitUntil { list.childCount == 3 }
            val alice = (0 until 3).map { list.getChildAt(it) }.first { it.findViewById<TextView>(R.id.tvUsername).text.startsWith("alice") }
            assertEquals(badge, alice.findViewById<TextView>(R.id.tvVipBadge).text.toString())
        }
        toggle("确定要授予该用户VIP权限吗？", "已设为VIP", "VIP")
        profileBadge(View.VISIBLE)
        // The search runs again so that alice is the only row before the second toggle.
        v.findViewById<View>(R.id.btnSearch).performClick()
        waitUntil { list.adapter!!.itemCount == 1 && list.childCount == 1 }
        toggle("确定要取消该用户VIP权限吗？", "已取消VIP", "普通用户")
        profileBadge(View.GONE)
    }

    /** Opens alice's profile once the server's answer (nickname) has replaced the local one. */
    private fun profileBadge(visibility: Int) {
        // With the local copies cleared, the nickname shown can only come from the server.
        app.getSharedPreferences("user_prefs", 0).edit().clear().commit()
        SecurePrefs.getInstance(app).remove("nickname")
        val p = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        val badge = p.findViewById<View>(R.id.vip_badge)
        waitUntil { badge.visibility == visibility && text(p, R.id.nickname) == "alice" }
    }

    @Test
    fun danmakuListAndDelete() {
        serverPost("/api/v2/danmaku", """{"userId":"alice","content":"第一条","channel":"public"}""")
        serverPost("/api/v2/danmaku", """{"userId":"bob","content":"第二条","channel":"stock:600519"}""")
        val m = open(dashboard(), R.id.btnManageDanmakus, DanmakuManagementActivity::class.java)
        val list = m.findViewById<LinearLayout>(R.id.danmakuListLayout)
        waitUntil { list.childCount == 2 }
        val first = rows(list)[0]
        // The newest danmaku comes first: the second one posted is row 0, and its channel is shown
        // with a prefix.
        assertEquals("第二条", first.findViewById<TextView>(R.id.tvContent).text.toString())
        assertEquals("频道: stock:600519", first.findViewById<TextView>(R.id.tvChannel).text.toString())
        first.findViewById<View>(R.id.btnDelete).performClick()
        click(ShadowDialog.getLatestDialog(), R.id.btnConfirm)
        waitUntil { toastIs("弹幕删除成功") }
        // After the deletion only the first danmaku remains.
        waitUntil { list.childCount == 1 && list.getChildAt(0).findViewById<TextView>(R.id.tvContent)?.text == "第一条" }
    }

    @Test
    fun stockSearchFindsStocks() {
        val s = open(dashboard(), R.id.btnStockSearch, StockSearchActivity::class.java)
        s.findViewById<View>(R.id.btnSearch).performClick()
        // An empty keyword is refused at once with a toast.
        assertTrue(toastIs("请输入搜索关键词"))
        s.findViewById<EditText>(R.id.etSearchKeyword).setText("茅台")
        s.findViewById<View>(R.id.btnSearch).performClick()
        waitUntil { text(s, R.id.tvResultCount) == "找到 1 只股票" }
        // Each row reads code, name and sector joined by two spaces.
        assertEquals("600519  贵州茅台  白酒", s.findViewById<ListView>(R.id.lvStockList).adapter.getItem(0))
    }

    @Test
    fun logoutEndsTheSessionAndReturnsToLogin() {
        val d = dashboard()
        d.findViewById<View>(R.id.btnAdminLogout).performClick()
        click(ShadowDialog.getLatestDialog(), R.id.btnConfirm)
        waitUntil { d.isFinishing }
        assertEquals(AdminLoginActivity::class.java.name, shadowOf(d).nextStartedActivity.component!!.className)
        // Logout removes the stored admin token.
        assertEquals(null, app.getSharedPreferences("admin_prefs", 0).getString("admin_token", null))
        dashboard() // a second login is not refused as "already online"

        app.getSharedPreferences("admin_prefs", 0).edit().clear().commit()
        // finish() in onCreate: the framework goes straight to onDestroy, so only create() is driven
        val none = Robolectric.buildActivity(AdminDashboardActivity::class.java).create().get()
        assertTrue(none.isFinishing)
        assertEquals(AdminLoginActivity::class.java.name, shadowOf(none).nextStartedActivity.component!!.className)
    }
}
