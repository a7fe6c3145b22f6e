/*
 * Drives the sign-in flows end to end under Robolectric against the server: the splash and terms
 * screens, registration, user login with stored or expired tokens, forced login, password reset
 * and admin login. Each test builds activities in turn and follows the intents they start. Network
 * results arrive later, so the tests wait for toasts, dialogs or started activities instead of
 * asserting at once. serverUser creates accounts directly over HTTP so that a test starts from a
 * known state.
 */
package com.example.stockdanmaku

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ScrollView
import java.time.Duration
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class AccountTest : AppTest() {
    /**
     * Fetched anew on each access, so reads see what the app stored through SecurePrefs.
     */
    private val secure get() = SecurePrefs.getInstance(app)

    /**
     * setup() drives create, start and resume, so the screen is fully shown before the test
     * touches it.
     */
    private fun <T : Activity> start(c: Class<T>, intent: Intent? = null): T = Robolectric.buildActivity(c, intent).setup().get()
    /**
     * Consumes the next intent the previous screen started, checks its target class, and builds
     * that screen with the same intent so that its extras arrive.
     */
    private fun <T : Activity> follow(from: Activity, c: Class<T>): T {
        val next = shadowOf(from).nextStartedActivity
        assertEquals(c.name, next?.component?.className)
        return start(c, next)
    }
    private fun type(a: Activity, vararg fields: Pair<Int, String>) = fields.forEach { (id, s) -> a.findViewById<EditText>(id).setText(s) }
    /**
     * Polls until the activity has started another one and returns that class name; the intent is
     * consumed.
     */
    private fun waitForStart(a: Activity): String { var i: Intent? = null; waitUntil { i = shadowOf(a).nextStartedActivity; i != null }; return i!!.component!!.className }
    private fun waitForToast(text: String) = waitUntil { ShadowToast.showedToast(text) }

    /** An account made on the server (and, if [online], logged in there as from another device). */
    private fun serverUser(name: String, password: String, phone: String, online: Boolean = false) {
        // Each call must succeed, or check throws and the test fails before any screen is used;
        // use() closes the response.
        fun post(path: String, body: JSONObject) = OkHttpClient().newCall(Request.Builder().url("https://service.example/api/user/$path")
            .post(body.toString().toRequestBody()).build()).execute().use { check(it.isSuccessful) }
        post("register", JSONObject().put("username", name).put("nickname", name).put("phone", phone).put("password", password))
        // Logging in here marks the account as online, which the force-login test relies on.
        if (online) post("login", JSONObject().put("username", name).put("password", password))
    }

    /**
     * Only clicks the login button; the result arrives later, so callers wait for a toast or a
     * started activity.
     */
    private fun login(name: String, password: String): LoginActivity = start(LoginActivity::class.java).also {
        type(it, R.id.username_input to name, R.id.password_input to password)
        it.findViewById<View>(R.id.username_login_button).performClick()
    }

    private fun assertHomeWithService(from: Activity, userId: String) {
        assertEquals(HomeActivity::class.java.name, waitForStart(from))
        // The home start must come with a DanmakuServiceV2 start whose userId extra matches.
        val service = shadowOf(app).nextStartedService
        assertEquals(DanmakuServiceV2::class.java.name, service.component!!.className)
        assertEquals(userId, service.getStringExtra("userId"))
    }

    @Test
    fun termsMustBeReadOnceThenSplashGoesStraightToLogin() {
        val splash = start(SplashActivity::class.java)
        // Two seconds of main-looper time let the splash delay pass before its next screen is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val welcome = follow(splash, WelcomeActivity::class.java)
        val agree = welcome.findViewById<Button>(R.id.agree_button)
        val scroll = welcome.findViewById<ScrollView>(R.id.welcome_scroll_view)
        // A partial scroll leaves the agree button disabled; only reaching the bottom of the
        // content enables it.
        scroll.scrollTo(0, 100)
        assertFalse(agree.isEnabled)
        scroll.scrollTo(0, scroll.getChildAt(0).height)
        assertTrue(agree.isEnabled)
        agree.performClick()
        assertTrue(app.getSharedPreferences("app_prefs", 0).getBoolean("agreed_terms", false))
        assertEquals(LoginActivity::class.java.name, shadowOf(welcome).nextStartedActivity.component!!.className)

        // With agreed_terms stored, a second splash skips the welcome screen.
        val again = start(SplashActivity::class.java)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(LoginActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)

    }

    /**
     * The tall-screen qualifier lets the terms fit without scrolling, and idling the looper lets
     * layout run before the button is checked.
     */
    @Test
    @Config(qualifiers = "w800dp-h2400dp")
    fun termsThatFitOnTheScreenCanBeAgreedToWithoutScrolling() {
        val welcome = start(WelcomeActivity::class.java)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(welcome.findViewById<Button>(R.id.agree_button).isEnabled)
    }

    @Test
    fun registerChecksEachFieldThenRegistersLogsInAndOpensHome() {
        val login = start(LoginActivity::class.java)
        login.findViewById<View>(R.id.register_link).performClick()
        val reg = follow(login, RegisterActivity::class.java)
        // The expected captcha is read from the private currentCaptcha field by reflection.
        val captcha = RegisterActivity::class.java.getDeclaredField("currentCaptcha").apply { isAccessible = true }.get(reg) as String
        fun attempt(name: String, phone: String, pw: String, confirm: String, code: String) {
            type(reg, R.id.register_username_input to name, R.id.phone_input to phone, R.id.register_password_input to pw,
                R.id.confirm_password_input to confirm, R.id.captcha_input to code)
            reg.findViewById<View>(R.id.register_button).performClick()
        }
        // Each attempt breaks one rule while the other fields stay valid, so each toast shows that
        // rule alone.
        attempt("", "13912345678", "secret1", "secret1", captcha)
        assertEquals("请输入用户名", ShadowToast.getTextOfLatestToast())
        attempt("alice", "12912345678", "secret1", "secret1", captcha)
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast())
        attempt("alice", "13912345678", "12345", "12345", captcha)
        assertEquals("密码长度应为6-16位", ShadowToast.getTextOfLatestToast())
        attempt("alice", "13912345678", "secret1", "secret2", captcha)
        assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast())
        // Lowercasing and appending a character gives a code that differs even if the check
        // ignores case.
        attempt("alice", "13912345678", "secret1", "secret1", captcha.lowercase() + "X")
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast())

        attempt("alice", "13912345678", "secret1", "secret1", captcha)
        assertHomeWithService(reg, "alice")
        assertEquals("注册成功", ShadowToast.getTextOfLatestToast())
        assertNotNull(secure.decodeString("token"))
        // The stored user_id is the phone number, while the service was started with the username.
        assertEquals("13912345678", secure.decodeString("user_id"))
    }

    @Test
    fun loginReplacesAnExpiredTokenOpensHomeAndTheStoredTokenSkipsTheFormNextTime() {
        serverUser("bob", "secret1", "13900000001")
        // Builds a three-part token whose middle part is the Base64url JSON {"exp":1000}; that
        // expiry is long past, so the login form must still show.
        val expired = java.util.Base64.getUrlEncoder().withoutPadding().encodeToString("{\"exp\":1000}".toByteArray())
        secure.encode("token", "h.$expired.s")
        val login = login("bob", "secret1")
        assertHomeWithService(login, "13900000001")
        assertTrue(login.isFinishing)
        assertNotNull(secure.decodeString("token"))

        val relaunch = start(LoginActivity::class.java)
        // No username field means the form was never shown: the stored token leads straight on to
        // home.
        assertNull(relaunch.findViewById(R.id.username_input))
        assertHomeWithService(relaunch, "13900000001")
    }

    @Test
    fun loginRefusesEmptyFieldsAndSendsAnUnknownUserToRegister() {
        // A password of one space is refused like an empty one.
        val login = login("bob", " ")
        assertEquals("请输入用户名和密码", ShadowToast.getTextOfLatestToast())
        type(login, R.id.password_input to "secret1")
        login.findViewById<View>(R.id.username_login_button).performClick()
        // bob was not created in this test, so the server reports an unknown user and the app
        // opens registration without storing a token.
        waitForToast("用户不存在，请注册新用户")
        assertEquals(RegisterActivity::class.java.name, waitForStart(login))
        assertNull(secure.decodeString("token"))
    }

    @Test
    fun anAccountOnlineElsewhereLogsInAfterForceLogin() {
        serverUser("carol", "secret1", "13900000002", online = true)
        val login = login("carol", "secret1")
        waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title == "用户已在线" } == true }
        // No screen starts until the dialog is confirmed.
        assertNull(shadowOf(login).nextStartedActivity)
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertHomeWithService(login, "13900000002")
    }

    @Test
    fun anAdminUsersLoginOpensTheDashboardWithAnAdminToken() {
        val login = login("admin", "admin123")
        assertEquals(AdminDashboardActivity::class.java.name, waitForStart(login))
        // An admin logging in from the user form gets an admin token and no danmaku service.
        assertNotNull(app.getSharedPreferences("admin_prefs", 0).getString("admin_token", null))
        assertNull(shadowOf(app).nextStartedService)

        val relaunch = start(LoginActivity::class.java)
        // The stored admin token sends a new login screen straight on to the dashboard.
        assertEquals(AdminDashboardActivity::class.java.name, shadowOf(relaunch).nextStartedActivity.component!!.className)
    }

    @Test
    fun resetPasswordFromRegisterLetsTheNewPasswordInAndNotTheOld() {
        serverUser("dave", "oldpass1", "13900000003")
        val reg = start(RegisterActivity::class.java)
        fun reset(name: String, phone: String, pw: String, confirm: String) {
            reg.findViewById<View>(R.id.forgot_password_link).performClick()
            // Each reset opens a new dialog, fills all four fields and confirms; idling the looper
            // runs the click handler.
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            listOf(R.id.forgot_username_input to name, R.id.forgot_phone_input to phone, R.id.forgot_new_password_input to pw,
                R.id.forgot_confirm_password_input to confirm).forEach { (id, s) -> dialog.findViewById<EditText>(id).setText(s) }
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        reset("dave", "", "newpass1", "newpass1")
        assertEquals("请填写所有字段", ShadowToast.getTextOfLatestToast())
        reset("dave", "13900000003", "newpass1", "newpass2")
        assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast())
        reset("dave", "13900000003", "new1", "new1")
        assertEquals("密码长度应为6-16位", ShadowToast.getTextOfLatestToast())
        // A phone that doesn't match the account passes the local checks and fails on the server.
        reset("dave", "13900000009", "newpass1", "newpass1")
        waitForToast("密码重置失败")
        reset("dave", "13900000003", "newpass1", "newpass1")
        waitForToast("密码重置成功")

        // After the reset the old password is refused and no screen opens.
        val old = login("dave", "oldpass1")
        waitForToast("密码错误")
        assertNull(shadowOf(old).nextStartedActivity)
        assertHomeWithService(login("dave", "newpass1"), "13900000003")
    }

    @Test
    fun adminLoginForcesASecondLoginThroughAndGoesBackToUserLogin() {
        fun adminLogin(password: String) = start(AdminLoginActivity::class.java).also {
            type(it, R.id.etAdminUsername to "admin", R.id.etAdminPassword to password)
            it.findViewById<View>(R.id.btnAdminLogin).performClick()
        }
        adminLogin("wrong")
        waitForToast("登录失败，请检查账号密码")
        // A success reply without a token is reported, and the form stays.
        val noToken = start(AdminLoginActivity::class.java)
        // Swaps the private client for one whose interceptor answers every call with 200 and an
        // empty JSON body, so the reply holds no token.
        AdminLoginActivity::class.java.getDeclaredField("okHttpClient").apply { isAccessible = true }.set(noToken, OkHttpClient.Builder().addInterceptor {
            Response.Builder().request(it.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK").body("{}".toResponseBody()).build()
        }.build())
        type(noToken, R.id.etAdminUsername to "admin", R.id.etAdminPassword to "admin123")
        noToken.findViewById<View>(R.id.btnAdminLogin).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast()?.startsWith("网络错误") == true }
        // The error toast leaves the form open.
        assertFalse(noToken.isFinishing)
        val first = adminLogin("admin123")
        assertEquals(AdminDashboardActivity::class.java.name, waitForStart(first))
        val token = app.getSharedPreferences("admin_prefs", 0).getString("admin_token", null)
        assertNotNull(token)

        val second = adminLogin("admin123")
        // A second admin login while the first session holds a token shows an androidx
        // AlertDialog; confirming it forces the login through and issues a new token.
        waitUntil { ShadowDialog.getLatestDialog() is androidx.appcompat.app.AlertDialog }
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(AdminDashboardActivity::class.java.name, waitForStart(second))
        assertFalse(token == app.getSharedPreferences("admin_prefs", 0).getString("admin_token", null))

        val back = start(AdminLoginActivity::class.java)
        // The back button opens the user login and finishes this screen.
        back.findViewById<View>(R.id.btnBackToLogin).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(back).nextStartedActivity.component!!.className)
        assertTrue(back.isFinishing)
    }
}
