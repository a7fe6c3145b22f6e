/*
 * Signs a user in with a username and password against a remote login endpoint, then sends them to
 * the home screen or the admin dashboard. On launch, a stored JWT whose payload `exp` is still in
 * the future skips the form entirely. Otherwise the screen asks for the overlay permission, binds
 * the form and waits for the login button. Each login runs `loginUser` on the IO dispatcher inside
 * a main-thread coroutine, and its `LoginResult` leads to one of three outcomes: the token and
 * identity are saved to SecurePrefs and the `user_prefs` backup, a force-login prompt is shown, or
 * an error toast is built from `finalDebugMessage`. Admin logins also record their token in
 * `admin_prefs`, which `onCreate` later compares with the stored token to pick the destination.
 */
package com.example.stockdanmaku

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import org.json.JSONObject

class LoginActivity : AppCompatActivity() {
    companion object {
        /**
         * Both overlay settings screens are launched with this code, so `onActivityResult` needs
         * only one check to catch the return from either.
         */
        private const val REQUEST_CODE_OVERLAY = 1001
    }

    private lateinit var usernameInput: EditText
    private lateinit var usernameLoginButton: Button
    private lateinit var registerLink: TextView
    /**
     * Initialised first in `onCreate`, before the login check, because `isLoggedIn` and both
     * navigation helpers read from it.
     */
    private lateinit var securePrefs: SecurePrefs

    /**
     * `loginUser` returns null instead of a third subclass for every failure, so callers handle
     * three outcomes: Success, NeedForceLogin and null.
     */
    sealed class LoginResult {
        /**
         * For admins, `token` already holds the admin token when `loginAdmin` succeeded, and
         * `userId` is the phone number whenever the response carried a non-empty one.
         */
        data class Success(val token: String, val userId: String, val isAdmin: Boolean, val isVip: Boolean, val nickname: String) : LoginResult()
        object NeedForceLogin : LoginResult()
    }
    private lateinit var passwordInput: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 初始化SecurePrefs
        securePrefs = SecurePrefs.getInstance(this)
        
        // 检查是否已经登录
        if (isLoggedIn()) {
            // A stored admin session (the token login saved for the dashboard) goes back there.
            if (securePrefs.decodeString("token") == getSharedPreferences("admin_prefs", MODE_PRIVATE).getString("admin_token", null)) startAdminDashboardActivity()
            else startHomeActivity()
            // Returning before `setContentView` means none of the lateinit views are bound on this
            // path, so nothing after this point may run once the activity is finishing.
            return
        }
        
        setContentView(R.layout.activity_login)
        
        // 请求悬浮窗权限
        if (!Settings.canDrawOverlays(this)) {
            // Only a dialog is shown here; the form is still bound and usable while the permission
            // is missing.
            showOverlayPermissionDialog()
        }
        
        // 初始化视图
        usernameInput = findViewById(R.id.username_input)
        passwordInput = findViewById(R.id.password_input)
        usernameLoginButton = findViewById(R.id.username_login_button)
        registerLink = findViewById(R.id.register_link)
        
        // 设置监听器
        usernameLoginButton.setOnClickListener {
            // Called without an argument, so the first attempt never sends `forceLogin`; only the
            // dialog's retry passes true.
            loginWithUsername()
        }
        
        registerLink.setOnClickListener {
            // 跳转到注册页面
            val intent = Intent(this, RegisterActivity::class.java)
            startActivity(intent)
        }
    }

    /**
     * Starts empty, so the length check in loginWithUsername works even before any request has
     * run.
     */
    private var finalDebugMessage = ""

    /**
     * `forceLogin` is true only when the user confirms the force-login dialog, and it is passed
     * straight through to the request body.
     */
    private fun loginWithUsername(forceLogin: Boolean = false) {
        val username = usernameInput.text.toString().trim()
        val password = passwordInput.text.toString().trim()

        // Both fields are trimmed first, so input made only of spaces counts as empty and no
        // request is sent.
        if (username.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, "请输入用户名和密码", Toast.LENGTH_SHORT).show()
            return
        }

        Log.d("LoginActivity", "开始登录，用户名: $username, forceLogin: $forceLogin")
        Log.d("LoginActivity", "输入密码长度: ${password.length}")
        testNetworkConnection()

        // 实现用户名登录
        GlobalScope.launch(Dispatchers.Main) {
            // The coroutine runs on the main dispatcher, so every Toast, SharedPreferences write
            // and navigation below happens on the UI thread, while `loginUser` moves the network
            // call to IO itself.
            try {
                Log.d("LoginActivity", "发起登录请求")
                // 调用登录接口
                val result = loginUser(username, password, forceLogin)
                Log.d("LoginActivity", "登录请求返回结果: $result")
                if (result != null) {
                    when (result) {
                        is LoginResult.Success -> {
                            val token = result.token
                            val userId = result.userId
                            val isAdmin = result.isAdmin
                            val isVip = result.isVip

                            Log.d("LoginActivity", "登录成功，userId: $userId, isAdmin: $isAdmin, isVip: $isVip")
                            // 保存token
                            securePrefs.encode("token", token)
                            // 保存用户ID和昵称（用户名）
                            securePrefs.encode("user_id", userId)
                            // SecurePrefs holds the token, user id and nickname that `isLoggedIn`
                            // and `startHomeActivity` read later; the `user_prefs` copy below is
                            // the fallback `startHomeActivity` uses when the SecurePrefs user id
                            // is empty.
                            securePrefs.encode("nickname", result.nickname)
                            // 同时保存到普通SharedPreferences作为备份
                            getSharedPreferences("user_prefs", MODE_PRIVATE).edit()
                                .putString("nickname", result.nickname)
                                .putString("user_id", userId)
                                .putBoolean("is_vip", isVip)
                                .apply()
                            Log.d("LoginActivity", "保存用户信息成功，userId: $userId")
                            // 清除旧的股票数据
                            val stockPrefs = getSharedPreferences("stock_data", MODE_PRIVATE)
                            // The `stock_data` file is wiped on every successful login, so cached
                            // data from a previous account cannot carry over to the new one.
                            stockPrefs.edit().clear().apply()
                            Log.d("LoginActivity", "已清除旧的股票数据")
                            // 验证数据是否保存成功
                            val savedUserId = securePrefs.decodeString("user_id")
                            val savedNickname = securePrefs.decodeString("nickname")
                            Log.d("LoginActivity", "验证保存 - userId: $savedUserId, nickname: $savedNickname")
                            // 登录成功
                            Toast.makeText(this@LoginActivity, "登录成功", Toast.LENGTH_SHORT).show()
                            // 根据用户类型跳转到不同页面
                            Log.d("LoginActivity", "准备跳转到页面，isAdmin = $isAdmin")
                            // The admin path never calls startHomeActivity, so DanmakuServiceV2 is
                            // not started for admins.
                            if (isAdmin) {
                                // 管理员账户，跳转到管理后台
                                Log.d("LoginActivity", "检测到管理员账户，跳转到管理后台")
                                // 保存管理员信息
                                getSharedPreferences("admin_prefs", MODE_PRIVATE).edit()
                                    .putString("admin_token", token)
                                    .putString("admin_username", userId)
                                    .apply()
                                Log.d("LoginActivity", "已保存管理员token，准备跳转")
                                // Because the admin token was written to SecurePrefs under `token`
                                // as well, the two values match on the next launch and `onCreate`
                                // returns here instead of going to the home screen.
                                startAdminDashboardActivity()
                            } else {
                                // 普通用户，跳转到主页面
                                Log.d("LoginActivity", "普通用户，跳转到主页面")
                                startHomeActivity()
                            }
                        }
                        is LoginResult.NeedForceLogin -> {
                            // 用户已在线，需要强制登录
                            Log.d("LoginActivity", "用户已在线，需要强制登录")
                            // The username and password are passed along, but the retry triggered
                            // from the dialog reads both fields again.
                            showForceLoginDialog(username, password)
                        }
                    }
                } else {
                    // 登录失败
                    Log.d("LoginActivity", "登录失败: 用户名或密码错误")
                    // `finalDebugMessage` holds the step-by-step text that `loginUser` built for
                    // its last null result, so the toast shows that text, not the generic message,
                    // whenever it is non-empty. On a non-2xx response, `loginUser` has already
                    // queued its own toast, so a second one follows.
                    val errorMsg = if (finalDebugMessage.length > 0) finalDebugMessage else "用户名或密码错误"
                    Toast.makeText(this@LoginActivity, errorMsg, Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e("LoginActivity", "登录异常: ${e.message}")
                Toast.makeText(this@LoginActivity, "登录失败: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Returns null for a missing token, a JSON parse error, a non-2xx status or any thrown
     * exception, and writes the collected debug text to `finalDebugMessage` on every null path.
     * The Success and NeedForceLogin paths return without touching it.
     */
    private suspend fun loginUser(username: String, password: String, forceLogin: Boolean = false): LoginResult? {
        return withContext(Dispatchers.IO) {
            // Each step appends a line here so the whole request trace can be copied into
            // `finalDebugMessage` at whichever point the call gives up.
            var debugMessage = ""
            try {
                Log.d("LoginActivity_DEBUG", "=== 登录请求 ===")
                Log.d("LoginActivity_DEBUG", "完整URL: https://service.example/api/user/login")
                
                // 构建请求体
                val requestBody = if (forceLogin) {
                    // The `forceLogin` key is added only when it is true; a normal attempt sends
                    // just the username and password.
                    JSONObject().put("username", username).put("password", password).put("forceLogin", true).toString()
                } else {
                    JSONObject().put("username", username).put("password", password).toString()
                }
                debugMessage += "请求URL: https://service.example/api/user/login\n"
                debugMessage += "用户名: $username\n"
                debugMessage += "forceLogin: $forceLogin\n"
                
                // 发起请求
                val request = okhttp3.Request.Builder()
                    .url("https://service.example/api/user/login")
                    .header("Content-Type", "application/json; charset=utf-8")
                    .header("Accept", "application/json; charset=utf-8")
                    .post(okhttp3.RequestBody.create("application/json; charset=utf-8".toMediaTypeOrNull(), requestBody))
                    .build()
                debugMessage += "发起登录请求\n"

                // A new OkHttpClient is built for every call, and `execute()` blocks; that is
                // acceptable only because this runs inside `withContext(Dispatchers.IO)`.
                val client = okhttp3.OkHttpClient()
                val response = client.newCall(request).execute()
                val responseCode = response.code
                debugMessage += "响应状态码: $responseCode\n"

                if (response.isSuccessful) {
                    val responseBody = response.body?.string() ?: ""
                    debugMessage += "响应体: $responseBody\n"
                    // 打印响应体长度，用于调试
                    Log.d("LoginActivity", "完整响应体长度: ${responseBody.length}")
                    try {
                        val json = org.json.JSONObject(responseBody)
                        
                        // 检查是否需要强制登录
                        val code = json.optInt("code", 200)
                        // The force-login signal is read from the JSON body, not the HTTP status.
                        // It is detected only when the response is already 2xx and the body has
                        // `code` 401 together with `needForceLogin` true. A missing `code`
                        // defaults to 200, which falls through to token parsing.
                        val needForceLogin = json.optBoolean("needForceLogin", false)
                        if (code == 401 && needForceLogin) {
                            debugMessage += "检测到需要强制登录\n"
                            return@withContext LoginResult.NeedForceLogin
                        }

                        var token = json.optString("token")
                        debugMessage += "解析到的token: $token\n"
                        // org.json's `optString` returns an empty string when the key is missing,
                        // so a body without `token` ends here as a null result.
                        if (token.isEmpty()) {
                            debugMessage += "响应中没有token字段或token为空\n"
                            finalDebugMessage = debugMessage
                            return@withContext null
                        }

                        // 从响应中获取用户信息
                        val nickname = json.optString("nickname", username)
                        // 优先使用用户名或手机号作为唯一标识
                        var userId = json.optString("username", username)
                        // 确保使用手机号作为主要标识
                        val phone = json.optString("phone", "")
                        // A non-empty phone replaces the username as the id. For example,
                        // `{"username":"alice","phone":"555"}` gives userId "555"; with no phone
                        // it is "alice", and if `username` is also missing it is the typed
                        // username.
                        if (phone.isNotEmpty()) {
                            userId = phone
                        }
                        val isAdmin = json.optBoolean("isAdmin", false)
                        val isVip = json.optBoolean("isVip", false)
                        debugMessage += "解析到的nickname: $nickname\n"
                        debugMessage += "解析到的phone: $phone\n"
                        debugMessage += "使用的用户ID: $userId\n"
                        debugMessage += "isAdmin: $isAdmin\n"
                        debugMessage += "isVip: $isVip\n"
                        
                        // 如果是管理员账户，调用管理员登录接口获取管理员token
                        if (isAdmin) {
                            Log.d("LoginActivity", "检测到管理员账户，调用管理员登录接口获取管理员token")
                            // This is a second blocking request made from inside the IO context.
                            // If it returns null, the ordinary user token is kept and the result
                            // is still a Success with `isAdmin` true.
                            val adminToken = loginAdmin(username, password)
                            if (adminToken != null) {
                                token = adminToken
                                Log.d("LoginActivity", "成功获取管理员token")
                            } else {
                                Log.e("LoginActivity", "管理员登录失败，使用普通token")
                            }
                        }

                        return@withContext LoginResult.Success(token, userId, isAdmin, isVip, nickname)
                    } catch (e: Exception) {
                        debugMessage += "JSON解析错误: ${e.message}\n"
                        finalDebugMessage = debugMessage
                        return@withContext null
                    }
                } else {
                    // The error body is consumed by `string()` here, then matched by substring;
                    // the first match among the password-error text, the user-not-found text and
                    // the fallback decides which toast is queued.
                    val errorBody = response.body?.string() ?: ""
                    debugMessage += "响应失败：$errorBody\n"
                    // 检查具体的错误类型
                    if (errorBody.contains("密码错误")) {
                        // `runOnUiThread` is needed because this branch is still on the IO
                        // dispatcher and Toast must be shown from the main thread.
                        runOnUiThread {
                            Toast.makeText(this@LoginActivity, "密码错误", Toast.LENGTH_LONG).show()
                        }
                    } else if (errorBody.contains("用户不存在")) {
                        runOnUiThread {
                            Toast.makeText(this@LoginActivity, "用户不存在，请注册新用户", Toast.LENGTH_LONG).show()
                            // 跳转到注册页面
                            val intent = Intent(this@LoginActivity, RegisterActivity::class.java)
                            // For the user-not-found text, the register screen is opened on top of
                            // this activity in addition to the toast.
                            startActivity(intent)
                        }
                    } else {
                        runOnUiThread {
                            Toast.makeText(this@LoginActivity, "登录失败：$errorBody", Toast.LENGTH_LONG).show()
                        }
                    }
                    finalDebugMessage = debugMessage
                    return@withContext null
                }
            } catch (e: Exception) {
                // Exceptions from the request or from `execute()` end up here and then fall
                // through to the shared null return below, so the caller sees them as an ordinary
                // failure and not as a thrown exception.
                debugMessage += "异常: ${e.message}\n"
                e.printStackTrace()
            }
            finalDebugMessage = debugMessage
            null
        }
    }

    /**
     * Returns the admin token only for a 2xx response whose JSON has a non-empty `token`; a
     * non-2xx status, a missing token or any exception, including a JSON parse error, yields null.
     */
    private suspend fun loginAdmin(username: String, password: String): String? {
        return withContext(Dispatchers.IO) {
            try {
                // 构建请求体
                val requestBody = JSONObject().put("username", username).put("password", password).toString()
                Log.d("LoginActivity", "调用管理员登录接口: https://service.example/api/admin/login")
                Log.d("LoginActivity", "管理员登录请求用户名: $username")
                // 发起请求
                val request = okhttp3.Request.Builder()
                    .url("https://service.example/api/admin/login")
                    .header("Content-Type", "application/json; charset=utf-8")
                    .header("Accept", "application/json; charset=utf-8")
                    .post(okhttp3.RequestBody.create("application/json; charset=utf-8".toMediaTypeOrNull(), requestBody))
                    .build()

                val client = okhttp3.OkHttpClient()
                val response = client.newCall(request).execute()
                Log.d("LoginActivity", "管理员登录响应码: ${response.code}")

                if (response.isSuccessful) {
                    val responseBody = response.body?.string() ?: ""
                    Log.d("LoginActivity", "管理员登录响应体长度: ${responseBody.length}")
                    // `string()` reads and closes the body, so the success path needs no explicit
                    // `close()`, unlike the failure branch below.
                    val json = org.json.JSONObject(responseBody)
                    val token = json.optString("token")
                    if (token.isNotEmpty()) {
                        return@withContext token
                    }
                } else {
                    response.close()
                    Log.e("LoginActivity", "管理员登录失败: ${response.code}")
                }
                null
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e("LoginActivity", "管理员登录异常: ${e.message}")
                null
            }
        }
    }

    /**
     * The dialog only dismisses on cancel; choosing force login starts a fresh attempt with
     * `forceLogin` true, which the server can answer with a normal Success.
     */
    private fun showForceLoginDialog(username: String, password: String) {
        AlertDialog.Builder(this, R.style.CustomAlertDialog)
            .setTitle("用户已在线")
            .setMessage("该账号已在其他设备登录，是否强制登录？")
            .setPositiveButton("强制登录") { _, _ ->
                // 重新发起登录请求，强制登录
                loginWithUsername(true)
            }
            .setNegativeButton("取消") { dialog, _ ->
                dialog.dismiss()
            }
            .show()
    }

    /**
     * Returns true or false according to the HTTP status, or null if the request threw. The caller
     * can therefore tell a rejected registration apart from a network error.
     */
    private suspend fun registerUser(username: String, password: String): Boolean? {
        return withContext(Dispatchers.IO) {
            try {
                // 生成随机手机号
                val randomPart = (Math.random() * 9000).toInt() + 1000
                // `Math.random() * 9000` lies in [0, 9000), so `randomPart` ranges from 1000 to
                // 9999 and always adds exactly four digits to the fixed prefix.
                val phone = "13800138${randomPart}"
                val requestBody = JSONObject()
                    .put("username", username)
                    .put("nickname", username)
                    .put("phone", phone)
                    .put("password", password)
                    .toString()
                val request = okhttp3.Request.Builder()
                    .url("https://service.example/api/user/register")
                    .header("Content-Type", "application/json; charset=utf-8")
                    .header("Accept", "application/json; charset=utf-8")
                    .post(okhttp3.RequestBody.create("application/json; charset=utf-8".toMediaTypeOrNull(), requestBody))
                    .build()

                val client = okhttp3.OkHttpClient()
                val response = client.newCall(request).execute()
                // The body is never read; closing first is fine because `isSuccessful` only checks
                // the stored status code.
                response.close()
                response.isSuccessful
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
    }

    /**
     * The early return for a missing client app happens before anything is stored; after that,
     * `user_id` is written before the authorisation request is sent, so it is already set whatever
     * the request's outcome.
     */
    private fun loginWithWechat() {
        // 初始化微信API
        val wxapi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true)
        wxapi.registerApp("YOUR_WECHAT_APP_ID")
        
        if (!wxapi.isWXAppInstalled) {
            Toast.makeText(this, "请先安装微信", Toast.LENGTH_SHORT).show()
            return
        }
        
        // 模拟微信登录成功
        val mockUserId = "微信用户"
        securePrefs.encode("user_id", mockUserId)
        
        // 发起微信授权请求
        val req = SendAuth.Req()
        // `snsapi_userinfo` asks for profile access, and `state` is echoed back with the response
        // so the reply can be matched to this request.
        req.scope = "snsapi_userinfo"
        req.state = "wechat_login"
        wxapi.sendReq(req)
    }

    private fun loginWithPhone() {
        // 模拟手机号登录成功
        val mockUserId = "手机用户"
        // A fixed id is stored before `startHomeActivity`, which reads `user_id` from SecurePrefs
        // and passes it to the service.
        securePrefs.encode("user_id", mockUserId)
        
        Toast.makeText(this, "手机号登录功能开发中", Toast.LENGTH_SHORT).show()
        startHomeActivity()
    }

    private fun checkAndSetDefaultUser() {
        Log.d("LoginActivity", "检查用户'测试01'是否存在")
        // The check runs in a main-dispatcher coroutine so the result can be written directly into
        // `usernameInput`, while `checkUserExists` itself runs on IO.
        GlobalScope.launch(Dispatchers.Main) {
            try {
                val userExists = checkUserExists("测试01")
                Log.d("LoginActivity", "用户'测试01'存在: $userExists")
                if (userExists) {
                    // 用户存在，设置为默认值
                    usernameInput.setText("测试01")
                    Log.d("LoginActivity", "已设置默认用户'测试01'")
                } else {
                    Log.d("LoginActivity", "用户'测试01'不存在，不设置默认值")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e("LoginActivity", "检查用户存在性失败: ${e.message}")
            }
        }
    }

    /**
     * Existence is inferred by attempting a login with a fixed password: only HTTP 200 counts as
     * existing, and any other status or exception gives false.
     */
    private suspend fun checkUserExists(username: String): Boolean {
        return withContext(Dispatchers.IO) {
            try {
                // 构建请求体，尝试使用默认密码登录
                val requestBody = """{"username":"$username","password":"123456"}"""
                // The body is built by string interpolation, not with JSONObject, so the username
                // is inserted into the JSON text exactly as given.
                val request = okhttp3.Request.Builder()
                    .url("https://service.example/api/user/login")
                    .header("Content-Type", "application/json; charset=utf-8")
                    .header("Accept", "application/json; charset=utf-8")
                    .post(okhttp3.RequestBody.create("application/json; charset=utf-8".toMediaTypeOrNull(), requestBody))
                    .build()

                val client = okhttp3.OkHttpClient()
                val response = client.newCall(request).execute()
                response.close()
                Log.d("LoginActivity", "检查用户存在性响应状态码: ${response.code}")
                // `code` is kept on the Response object, so reading it after `close()` still
                // works.
                response.code == 200
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e("LoginActivity", "检查用户存在性异常: ${e.message}")
                false
            }
        }
    }

    /**
     * A missing token means logged out; a present token counts only while `isTokenExpired` says
     * its `exp` has not passed. The signature is not examined here.
     */
    private fun isLoggedIn(): Boolean {
        val token = securePrefs.decodeString("token")
        return token != null && !isTokenExpired(token)
    }
    
    private fun isTokenExpired(token: String): Boolean {
        // 解析JWT token获取过期时间并检查
        try {
            val parts = token.split(".")
            // A JWT has the form header.payload.signature, so anything with fewer than three
            // dot-separated parts is treated as expired.
            if (parts.size < 3) return true
            
            val payload = parts[1]
            // The flags match the URL-safe, unpadded base64 used for JWT segments; bad input
            // throws and lands in the catch, which reports the token as expired.
            val decodedBytes = android.util.Base64.decode(payload, android.util.Base64.URL_SAFE or android.util.Base64.NO_WRAP or android.util.Base64.NO_PADDING)
            val decodedString = String(decodedBytes, Charsets.UTF_8)
            
            // 简单的JSON解析，获取exp字段
            val expIndex = decodedString.indexOf("\"exp\":")
            // A payload without an `exp` claim, or one written with a space before the colon, does
            // not match and counts as expired.
            if (expIndex == -1) return true
            
            // 6 is the length of the quote, `exp`, quote and colon prefix, so `startIndex` points
            // at the first character of the value.
            val startIndex = expIndex + 6
            val endIndex = decodedString.indexOf(",", startIndex)
            // The value ends at the next comma, or at the closing brace when `exp` is the last
            // claim. For `{"sub":"a","exp":2000000000}` no comma follows, so the substring up to
            // `}` is "2000000000".
            val expStr = if (endIndex == -1) {
                decodedString.substring(startIndex, decodedString.indexOf("}", startIndex))
            } else {
                decodedString.substring(startIndex, endIndex)
            }
            
            // `exp` is in seconds, so 2000000000 becomes 2000000000000 ms before the comparison; a
            // value with surrounding spaces or a fraction makes `toLong` throw, which counts as
            // expired.
            val expTime = expStr.toLong() * 1000 // 转换为毫秒
            val currentTime = System.currentTimeMillis()
            
            // Strictly greater: a token is still valid in the exact millisecond of its expiry.
            return currentTime > expTime
        } catch (e: Exception) {
            e.printStackTrace()
            return true // 解析失败，认为token过期
        }
    }

    /**
     * The id is resolved in three steps: SecurePrefs, then the `user_prefs` backup (copied back
     * into SecurePrefs together with the nickname), then the fixed guest default. The result goes
     * to DanmakuServiceV2, and the service is started before HomeActivity opens.
     */
    private fun startHomeActivity() {
        // 从SecurePrefs获取userId并传递给服务和首页
        var userId = securePrefs.decodeString("user_id", "")
        Log.d("LoginActivity", "startHomeActivity - userId from SecurePrefs: $userId")
        // 如果从SecurePrefs获取不到userId，尝试从SharedPreferences获取
        if (userId.isNullOrEmpty()) {
            val sharedPrefs = getSharedPreferences("user_prefs", MODE_PRIVATE)
            val savedUserId = sharedPrefs.getString("user_id", "")
            Log.d("LoginActivity", "startHomeActivity - userId from SharedPreferences: $savedUserId")
            // 如果从SharedPreferences获取到userId，更新到SecurePrefs
            if (!savedUserId.isNullOrEmpty()) {
                // Copying the backup into SecurePrefs means the next read at the final lookup
                // below finds it. For example, empty SecurePrefs and "555" in `user_prefs` give a
                // final userId of "555".
                securePrefs.encode("user_id", savedUserId)
                // 同时保存昵称
                val savedNickname = sharedPrefs.getString("nickname", savedUserId)
                // The backup nickname defaults to the user id itself when it was never saved.
                securePrefs.encode("nickname", savedNickname ?: savedUserId)
            }
        }
        // Reading SecurePrefs again after the fallback gives one source for the final id; the
        // guest default applies only if both stores were empty.
        userId = securePrefs.decodeString("user_id", "游客 12345678")
        Log.d("LoginActivity", "startHomeActivity - final userId: $userId")
        // 启动弹幕服务
        val serviceIntent = Intent(this, DanmakuServiceV2::class.java)
        serviceIntent.putExtra("userId", userId)
        startService(serviceIntent)
        
        // 跳转到首页
        val intent = Intent(this, HomeActivity::class.java)
        startActivity(intent)
        // `finish()` removes the login screen from the back stack, so pressing back from the home
        // screen does not return here.
        finish()
    }

    private fun startAdminDashboardActivity() {
        val intent = Intent(this, AdminDashboardActivity::class.java)
        startActivity(intent)
        // Only the dashboard is opened: unlike `startHomeActivity`, no service is started and no
        // user id is passed along.
        finish()
    }
    
    /**
     * Any new intent delivered to an existing instance goes straight to the home path, without
     * checking the login state or the admin token.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        startHomeActivity()
    }
    
    override fun onResume() {
        super.onResume()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // This only warns when the permission is still missing after either settings screen
        // returns; it does not prompt again.
        if (requestCode == REQUEST_CODE_OVERLAY) {
            // 检查权限
            if (!Settings.canDrawOverlays(this)) {
                // 权限被拒绝，显示提示
                Toast.makeText(this, "需要悬浮窗权限才能显示弹幕", Toast.LENGTH_SHORT).show()
            }
        }
    }
    
    /**
     * The dialog cannot be cancelled, so the user has to choose: "去开启" opens the settings screens,
     * and the negative button dismisses it with a warning that the danmaku overlay will not work.
     */
    private fun showOverlayPermissionDialog() {
        val appName = getString(R.string.app_name)
        AlertDialog.Builder(this, R.style.CustomAlertDialog)
            .setTitle("需要悬浮窗权限")
            .setMessage("\"$appName\" 需要获取【显示在其他应用的上层】权限，才能在其他应用上方显示弹幕。\n\n请点击\"去开启\"，在设置页面中找到并开启该权限。")
            .setCancelable(false)
            .setPositiveButton("去开启") { _, _ ->
                requestOverlayPermission()
            }
            .setNegativeButton("取消") { dialog, _ ->
                dialog.dismiss()
                Toast.makeText(this, "缺少悬浮窗权限，弹幕功能将无法使用", Toast.LENGTH_LONG).show()
            }
            .show()
    }

    private fun requestOverlayPermission() {
        // 尝试直接跳转到悬浮窗权限页面
        val intent = Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
        intent.data = android.net.Uri.parse("package:$packageName")
        
        // 检查是否有可处理该Intent的Activity
        if (intent.resolveActivity(packageManager) != null) {
            // `resolveActivity` checks for a handler first so that devices without the dedicated
            // overlay screen fall back to the app-details page instead of throwing when the
            // activity is started.
            startActivityForResult(intent, REQUEST_CODE_OVERLAY)
        } else {
            // 如果找不到特定权限页面，跳转到应用详情页
            val intent2 = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            intent2.data = android.net.Uri.fromParts("package", packageName, null)
            startActivityForResult(intent2, REQUEST_CODE_OVERLAY)
        }
    }
    
    private fun testNetworkConnection() {
    }
}
