/*
 * Runs a sign-up screen. It draws a four-character image captcha and checks the form locally. It
 * then sends a register request and, if that succeeds, a login request. Only when both succeed
 * does it store the returned token and profile, start the danmaku service and open the home
 * screen. currentCaptcha is the state shared by generateCaptcha and register, and onCreate fills
 * it before any check can run. A separate dialog, opened from the forgot-password link, posts a
 * username, phone and new password to a reset endpoint; blocking network calls run on
 * Dispatchers.IO while toasts, storage and navigation stay on the main dispatcher.
 */
package com.example.stockdanmaku

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.util.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject

class RegisterActivity : AppCompatActivity() {

    private lateinit var usernameInput: EditText
    private lateinit var phoneInput: EditText
    private lateinit var passwordInput: EditText
    private lateinit var confirmPasswordInput: EditText
    private lateinit var captchaInput: EditText
    private lateinit var captchaImage: ImageView
    private lateinit var registerButton: Button
    private lateinit var forgotPasswordLink: TextView
    private lateinit var backButton: Button
    /**
     * Text of the captcha currently shown. generateCaptcha replaces it on every refresh, and
     * register compares the trimmed entry with it exactly, so case matters: "ab12" does not match
     * "AB12".
     */
    private var currentCaptcha: String = ""
    /**
     * One client is shared by registerUser and resetPassword, so their requests reuse the same
     * connection pool.
     */
    private val okHttpClient = OkHttpClient()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)

        // 初始化控件
        backButton = findViewById(R.id.back_button)
        usernameInput = findViewById(R.id.register_username_input)
        phoneInput = findViewById(R.id.phone_input)
        passwordInput = findViewById(R.id.register_password_input)
        confirmPasswordInput = findViewById(R.id.confirm_password_input)
        captchaInput = findViewById(R.id.captcha_input)
        captchaImage = findViewById(R.id.captcha_image)
        registerButton = findViewById(R.id.register_button)
        forgotPasswordLink = findViewById(R.id.forgot_password_link)

        // 生成初始验证码
        generateCaptcha()

        // 返回按钮点击事件
        backButton.setOnClickListener {
            finish()
        }

        // 验证码图片点击刷新
        captchaImage.setOnClickListener {
            // A tap replaces both currentCaptcha and the image, so text already typed for the old
            // code will no longer match.
            generateCaptcha()
        }

        // 注册按钮点击事件
        registerButton.setOnClickListener {
            register()
        }

        // 找回密码链接点击事件
        forgotPasswordLink.setOnClickListener {
            showForgotPasswordDialog()
        }
    }

    /**
     * Picks four characters at random from 36 digits and capital letters, so indices 1, 10, 35, 0
     * give "1AZ0". It then renders them on a 200×100 white bitmap that is shown in captchaImage.
     */
    private fun generateCaptcha() {
        val random = Random()
        val captcha = StringBuilder()
        val chars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ"

        for (i in 0 until 4) {
            captcha.append(chars[random.nextInt(chars.length)])
        }

        currentCaptcha = captcha.toString()

        // 创建验证码图片，增强干扰
        val bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(android.graphics.Color.WHITE)

        val paint = Paint()
        paint.color = android.graphics.Color.BLACK
        paint.textSize = 40f
        paint.isAntiAlias = true

        // 绘制验证码文字，增加随机性
        for (i in currentCaptcha.indices) {
            // Each character sits at x = 20 + i*40 (20, 60, 100, 140), with a baseline from 50 to
            // 69 and a tilt from -10 to 9 degrees about its own origin.
            val y = 50 + random.nextInt(20)
            val rotation = random.nextInt(20) - 10
            // save and restore bracket the rotation, so each tilt applies to one character only
            // and does not add up across the next ones.
            canvas.save()
            canvas.rotate(rotation.toFloat(), (20 + i * 40).toFloat(), y.toFloat())
            canvas.drawText(currentCaptcha[i].toString(), (20 + i * 40).toFloat(), y.toFloat(), paint)
            canvas.restore()
        }

        // 绘制干扰线
        paint.strokeWidth = 2f
        // Five noise lines are drawn over the text, each with random endpoints inside the bitmap
        // and a random color whose channels run from 0 to 254.
        for (i in 0 until 5) {
            paint.color = android.graphics.Color.rgb(
                random.nextInt(255),
                random.nextInt(255),
                random.nextInt(255)
            )
            canvas.drawLine(
                random.nextInt(200).toFloat(),
                random.nextInt(100).toFloat(),
                random.nextInt(200).toFloat(),
                random.nextInt(100).toFloat(),
                paint
            )
        }

        captchaImage.setImageBitmap(bitmap)
    }

    /**
     * Validates the form in a fixed order and stops at the first failure with a toast. The
     * username must be non-empty, the phone must fit the pattern, the password must be 6 to 16
     * characters after trimming, the confirmation must equal it and the captcha must equal
     * currentCaptcha.
     */
    private fun register() {
        val username = usernameInput.text.toString().trim()
        val phone = phoneInput.text.toString().trim()
        val password = passwordInput.text.toString().trim()
        val confirmPassword = confirmPasswordInput.text.toString().trim()
        val captcha = captchaInput.text.toString().trim()

        // 基本验证
        if (username.isEmpty()) {
            Toast.makeText(this, "请输入用户名", Toast.LENGTH_SHORT).show()
            return
        }

        // matches needs the whole string to fit: 1, then 3-9, then nine digits. "13812345678"
        // passes, while "12812345678" or a 12-digit number fails.
        if (phone.isEmpty() || !phone.matches(Regex("1[3-9]\\d{9}"))) {
            Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show()
            return
        }

        // Length is counted after trim, so a password of five characters plus spaces fails, while
        // one of exactly 16 characters passes.
        if (password.isEmpty() || password.length < 6 || password.length > 16) {
            Toast.makeText(this, "密码长度应为6-16位", Toast.LENGTH_SHORT).show()
            return
        }

        if (password != confirmPassword) {
            Toast.makeText(this, "两次输入的密码不一致", Toast.LENGTH_SHORT).show()
            return
        }

        if (captcha.isEmpty() || captcha != currentCaptcha) {
            Toast.makeText(this, "验证码错误", Toast.LENGTH_SHORT).show()
            return
        }

        // 执行注册操作
        GlobalScope.launch(Dispatchers.Main) {
            try {
                // 1. 发送注册请求到服务器
                val registerResult = registerUser(username, phone, password)
                // null stands for every failure inside registerUser: a rejected registration, a
                // rejected login, a reply with no token, or an exception.
                if (registerResult != null) {
                    val token = registerResult.first
                    val nickname = registerResult.second

                    // 2. 保存token和用户信息到SecurePrefs
                    val securePrefs = SecurePrefs.getInstance(this@RegisterActivity)
                    securePrefs.encode("token", token)
                    securePrefs.encode("user_id", phone)
                    securePrefs.encode("nickname", nickname)

                    // 3. 存储用户信息到"user_prefs"
                    getSharedPreferences("user_prefs", Context.MODE_PRIVATE).edit()
                        .putString("nickname", nickname)
                        .putString("user_id", "ID: $phone")
                        .apply()

                    // 4. 初始化弹幕设置到"danmaku_settings"
                    getSharedPreferences("danmaku_settings", Context.MODE_PRIVATE).edit()
                        .putInt("danmaku_color", android.graphics.Color.RED)
                        .putInt("danmaku_position", 25)
                        .apply()

                    // 显示注册成功提示
                    Toast.makeText(this@RegisterActivity, "注册成功", Toast.LENGTH_SHORT).show()

                    // 启动弹幕服务
                    val serviceIntent = Intent(this@RegisterActivity, DanmakuServiceV2::class.java)
                    // The service gets the typed username as its userId extra before the home
                    // screen opens.
                    serviceIntent.putExtra("userId", username)
                    startService(serviceIntent)

                    // 跳转至HomeActivity
                    val intent = Intent(this@RegisterActivity, HomeActivity::class.java)
                    // finish follows startActivity, so pressing back on the home screen does not
                    // return to this form.
                    startActivity(intent)

                    // 结束当前页面
                    finish()
                } else {
                    Toast.makeText(this@RegisterActivity, "注册失败", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(this@RegisterActivity, "注册失败: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Posts a JSON body to the register endpoint and, only on a 2xx status, logs in with the same
     * username and password. From the login reply it takes the top-level token and the nickname
     * inside user. It falls back to the username when user or its nickname is missing, so
     * {"token":"t","user":{}} yields ("t", username). Returns null on any failure; exceptions are
     * printed and not rethrown.
     */
    private suspend fun registerUser(username: String, phone: String, password: String): Pair<String, String>? {
        return withContext(Dispatchers.IO) {
            try {
                // 调用注册接口
                val registerBody = JSONObject()
                    .put("username", username)
                    .put("nickname", username)
                    .put("phone", phone)
                    .put("password", password)
                    .toString()

                val registerRequest = Request.Builder()
                    .url("https://service.example/api/user/register")
                    .post(RequestBody.create("application/json; charset=utf-8".toMediaTypeOrNull(), registerBody))
                    .build()

                val registerResponse = okHttpClient.newCall(registerRequest).execute()
                // The register body is read in full with string(), which also closes it. Only the
                // status code decides whether login is tried.
                registerResponse.body?.string() // 消费响应体
                
                // 调用登录接口获取token和用户信息
                if (registerResponse.isSuccessful) {
                    val loginBody = JSONObject()
                        .put("username", username)
                        .put("password", password)
                        .toString()
                    
                    val loginRequest = Request.Builder()
                        .url("https://service.example/api/user/login")
                        .post(RequestBody.create("application/json; charset=utf-8".toMediaTypeOrNull(), loginBody))
                        .build()
                    
                    val loginResponse = okHttpClient.newCall(loginRequest).execute()
                    if (loginResponse.isSuccessful) {
                        val loginResponseBody = loginResponse.body?.string() ?: ""
                        // An empty or non-JSON body makes JSONObject throw, and the catch below
                        // turns that into null.
                        val jsonObject = JSONObject(loginResponseBody)
                        // A reply without a token key gives null here, so the whole call fails
                        // even though the login status was successful.
                        val token = jsonObject.optString("token", null)
                        if (token != null) {
                            val user = jsonObject.optJSONObject("user")
                            val nickname = user?.optString("nickname", username) ?: username
                            Pair(token, nickname)
                        } else {
                            null
                        }
                    } else {
                        loginResponse.close()
                        null
                    }
                } else {
                    null
                }
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
    }

    /**
     * Builds a dialog from its own layout. Its four inputs are locals that shadow the activity's
     * fields of the same names, so the checks below read the dialog's fields and not the sign-up
     * form.
     */
    private fun showForgotPasswordDialog() {
        val dialogBuilder = AlertDialog.Builder(this, R.style.CustomAlertDialog)
        dialogBuilder.setTitle("找回密码")

        val dialogView = layoutInflater.inflate(R.layout.dialog_forgot_password, null)
        val usernameInput = dialogView.findViewById<EditText>(R.id.forgot_username_input)
        val phoneInput = dialogView.findViewById<EditText>(R.id.forgot_phone_input)
        val newPasswordInput = dialogView.findViewById<EditText>(R.id.forgot_new_password_input)
        val confirmPasswordInput = dialogView.findViewById<EditText>(R.id.forgot_confirm_password_input)

        dialogBuilder.setView(dialogView)

        dialogBuilder.setPositiveButton("确定") { dialog, _ ->
            val username = usernameInput.text.toString().trim()
            val phone = phoneInput.text.toString().trim()
            val newPassword = newPasswordInput.text.toString().trim()
            val confirmPassword = confirmPasswordInput.text.toString().trim()

            // Checks run in order: all four fields non-empty, then the two passwords equal, then
            // length 6 to 16. The first failure shows a toast and returns before any request is
            // made.
            if (username.isEmpty() || phone.isEmpty() || newPassword.isEmpty() || confirmPassword.isEmpty()) {
                Toast.makeText(this, "请填写所有字段", Toast.LENGTH_SHORT).show()
                return@setPositiveButton
            }

            if (newPassword != confirmPassword) {
                Toast.makeText(this, "两次输入的密码不一致", Toast.LENGTH_SHORT).show()
                return@setPositiveButton
            }

            if (newPassword.length < 6 || newPassword.length > 16) {
                Toast.makeText(this, "密码长度应为6-16位", Toast.LENGTH_SHORT).show()
                return@setPositiveButton
            }

            // The reset call runs only after every check passes, and its result is reported by
            // toast on the main thread.
            GlobalScope.launch(Dispatchers.Main) {
                try {
                    // 调用后端API重置密码
                    val resetSuccess = resetPassword(username, phone, newPassword)
                    if (resetSuccess) {
                        Toast.makeText(this@RegisterActivity, "密码重置成功", Toast.LENGTH_SHORT).show()
                        dialog.dismiss()
                    } else {
                        Toast.makeText(this@RegisterActivity, "密码重置失败", Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    Toast.makeText(this@RegisterActivity, "密码重置失败: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }

        dialogBuilder.setNegativeButton("取消") { dialog, _ ->
            dialog.dismiss()
        }

        dialogBuilder.show()
    }

    /**
     * Posts username, phone and new password as JSON and returns whether the status was 2xx. use
     * closes the response either way, and any exception, such as a network failure, yields false.
     */
    private suspend fun resetPassword(username: String, phone: String, newPassword: String): Boolean {
        return withContext(Dispatchers.IO) {
            try {
                val resetBody = JSONObject()
                    .put("username", username)
                    .put("phone", phone)
                    .put("password", newPassword)
                    .toString()

                val resetRequest = Request.Builder()
                    .url("https://service.example/api/user/reset-password")
                    .post(RequestBody.create("application/json; charset=utf-8".toMediaTypeOrNull(), resetBody))
                    .build()

                okHttpClient.newCall(resetRequest).execute().use { it.isSuccessful }
            } catch (e: Exception) {
                e.printStackTrace()
                false
            }
        }
    }
}
