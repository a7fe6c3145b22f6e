/*
 * Admin login screen. The login button checks the trimmed username and password, saves them, and
 * posts them as JSON to the admin login endpoint on a background thread. The reply is handled on
 * the UI thread. A code of 401 opens a dialog that resends the saved credentials with forceLogin
 * set to true. Any other successful JSON reply stores the token and username in admin_prefs and
 * opens the dashboard. A failed or empty reply shows a failure toast, and any exception ends in a
 * network-error toast.
 */
package com.example.stockdanmaku

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class AdminLoginActivity : AppCompatActivity() {
    private lateinit var etAdminUsername: EditText
    private lateinit var etAdminPassword: EditText
    private lateinit var btnAdminLogin: LinearLayout
    private lateinit var btnBackToLogin: LinearLayout
    private val okHttpClient = OkHttpClient()
    
    // 当前输入的账号和密码，用于强制登录
    private var currentUsername = ""
    private var currentPassword = ""
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_admin_login)
        
        // 初始化控件
        etAdminUsername = findViewById(R.id.etAdminUsername)
        etAdminPassword = findViewById(R.id.etAdminPassword)
        btnAdminLogin = findViewById(R.id.btnAdminLogin)
        btnBackToLogin = findViewById(R.id.btnBackToLogin)
        
        // 管理员登录
        btnAdminLogin.setOnClickListener {
            // Both fields are trimmed, so input made only of spaces counts as empty and is
            // rejected below.
            val username = etAdminUsername.text.toString().trim()
            val password = etAdminPassword.text.toString().trim()
            
            if (username.isEmpty()) {
                Toast.makeText(this, "请输入管理员账号", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            
            if (password.isEmpty()) {
                Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            
            // 保存当前输入
            currentUsername = username
            currentPassword = password
            
            // 调用后台API验证管理员账号
            login(username, password, false)
        }
        
        // 返回用户登录
        btnBackToLogin.setOnClickListener {
            // Goes back by starting LoginActivity anew and finishing this screen, rather than by
            // popping the back stack.
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }
    }
    
    /**
     * 调用后台API验证管理员账号
     * @param username 管理员账号
     * @param password 密码
     * @param forceLogin 是否强制登录
     */
    private fun login(username: String, password: String, forceLogin: Boolean) {
        // The blocking execute call runs on a plain thread because network work is not allowed on
        // the main thread; every UI update goes back through runOnUiThread.
        Thread {
            try {
                val json = JSONObject()
                json.put("username", username)
                json.put("password", password)
                json.put("forceLogin", forceLogin)
                
                val requestBody = json.toString().toRequestBody("application/json".toMediaTypeOrNull())
                val request = Request.Builder()
                    .url("https://backend.example/api/admin/login")
                    .post(requestBody)
                    .build()
                
                val response = okHttpClient.newCall(request).execute()
                val responseBody = response.body?.string()
                // Parsed here, inside the try, so a success reply that is not JSON or lacks a token
                // ends in the catch below instead of throwing on the UI thread.
                val jsonResponse = if (response.isSuccessful && responseBody != null) JSONObject(responseBody) else null
                // A reply with no code field counts as 200, so only an explicit 401 takes the
                // force-login path.
                val code = jsonResponse?.optInt("code", 200)
                // getString throws when token is absent, so a non-401 reply with no token lands in
                // the catch block instead of storing a null token.
                val token = jsonResponse?.takeIf { code != 401 }?.getString("token")
                
                runOnUiThread {
                    // jsonResponse is null when the HTTP status is not successful or there is no
                    // body, and either case shows the credential failure message.
                    if (jsonResponse != null) {
                        if (code == 401) {
                            // 检测到重复登录
                            showForceLoginDialog()
                        } else {
                            // 登录成功
                            // 保存token
                            val sharedPref = getSharedPreferences("admin_prefs", Context.MODE_PRIVATE)
                            sharedPref.edit()
                                .putString("admin_token", token)
                                .putString("admin_username", username)
                                .apply()
                            
                            Toast.makeText(this, "登录成功", Toast.LENGTH_SHORT).show()
                            // 跳转到管理员主界面
                            startActivity(Intent(this, AdminDashboardActivity::class.java))
                            // Finishing removes the login screen, so pressing back from the
                            // dashboard does not return here.
                            finish()
                        }
                    } else {
                        Toast.makeText(this, "登录失败，请检查账号密码", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                runOnUiThread {
                    Toast.makeText(this, "网络错误：${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }
    
    /**
     * 显示强制登录对话框
     */
    private fun showForceLoginDialog() {
        // Confirming reruns login with the credentials saved at the last button press, not the
        // current field text; cancelling does nothing.
        AlertDialog.Builder(this, R.style.CustomAlertDialog)
            .setTitle("提示")
            .setMessage("用户已在线，是否强制登录？")
            .setPositiveButton("强制登录") { _, _ ->
                // 重新调用登录接口，设置forceLogin为true
                login(currentUsername, currentPassword, true)
            }
            .setNegativeButton("取消", null)
            .show()
    }
}
