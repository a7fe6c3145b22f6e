/*
 * Lets an admin list users from a remote admin API, optionally filtered by a search term, and flip
 * each user's VIP flag. onCreate reads the stored admin token, wires the buttons and adapter, and
 * starts an unfiltered load. loadUsers fetches on a background thread, parses the "users" array
 * and hands it to the adapter on the UI thread. Tapping a row goes through toggleUserVip, which
 * asks for confirmation before setUserVip posts the change and reloads the list on success. Every
 * request sends the token read in onCreate as a bearer header, so onCreate must run before either
 * network method.
 */
package com.example.stockdanmaku

import android.os.Bundle
import android.util.Log
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

import org.json.JSONObject

import java.net.URLEncoder

/**
 * VIP用户管理页面
 * 管理员可以搜索用户并设置/取消VIP权限
 */
class VipManagementActivity : AppCompatActivity() {

    private lateinit var btnBack: LinearLayout
    private lateinit var btnRefresh: LinearLayout
    private lateinit var btnSearch: LinearLayout
    private lateinit var etSearch: EditText
    private lateinit var recyclerViewUsers: RecyclerView

    private lateinit var userAdapter: UserAdapter
    /**
     * Given to the adapter at construction; loadUsers builds a fresh list for each response and
     * passes it to updateUsers instead of editing this one here.
     */
    private val users = mutableListOf<JSONObject>()
    /**
     * One client is shared by the load and the VIP-change requests, whichever thread they run on.
     */
    private val okHttpClient = OkHttpClient()

    /**
     * Set in onCreate before any request is built; reading a lateinit property before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var adminToken: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vip_management)

        // 获取token
        val prefs = getSharedPreferences("admin_prefs", MODE_PRIVATE)
        // Read once per activity instance, so a token stored later is only picked up when the
        // activity is created again.
        adminToken = prefs.getString("admin_token", "") ?: ""

        // 初始化视图
        btnBack = findViewById(R.id.btnBack)
        btnRefresh = findViewById(R.id.btnRefresh)
        btnSearch = findViewById(R.id.btnSearch)
        etSearch = findViewById(R.id.etSearch)
        recyclerViewUsers = findViewById(R.id.recyclerViewUsers)

        // 设置RecyclerView
        userAdapter = UserAdapter(users) { user -> toggleUserVip(user) }
        recyclerViewUsers.layoutManager = LinearLayoutManager(this)
        recyclerViewUsers.adapter = userAdapter

        // 设置按钮监听
        btnBack.setOnClickListener { finish() }

        btnRefresh.setOnClickListener {
            // 刷新列表，不带搜索条件
            loadUsers("")
        }

        btnSearch.setOnClickListener {
            // 使用搜索框中的关键词搜索
            val query = etSearch.text.toString().trim()
            loadUsers(query)
        }

        // 加载用户列表
        loadUsers("")
    }

    private fun loadUsers(query: String) {
        // execute() blocks, so each load gets its own thread; there is no cancellation, and
        // overlapping loads update the list in whatever order their responses arrive.
        Thread {
            try {
                Log.d("VipManagementActivity", "开始加载用户列表")
                Log.d("VipManagementActivity", "adminToken length: ${adminToken.length}")

                // Encoding keeps the term a single query value, e.g. "a b&c" becomes "a+b%26c".
                val url = if (query.isNotEmpty()) {
                    "https://service.example/api/admin/users?query=${URLEncoder.encode(query, "UTF-8")}"
                } else {
                    "https://service.example/api/admin/users"
                }

                val request = Request.Builder()
                    .url(url)
                    .header("Authorization", "Bearer $adminToken")
                    .build()

                Log.d("VipManagementActivity", "发送请求到: $url")

                val response = okHttpClient.newCall(request).execute()
                // The body can be read only once, so it is read before the success check and then
                // reused for both the parsing and the failure log.
                val responseBody = response.body?.string()

                Log.d("VipManagementActivity", "响应码: ${response.code}")
                Log.d("VipManagementActivity", "响应体: $responseBody")

                if (response.isSuccessful && responseBody != null) {
                    val jsonResponse = JSONObject(responseBody)
                    // optJSONArray gives null when "users" is missing or not an array; newUsers
                    // then stays empty, and that empty list is what the adapter receives.
                    val usersArray = jsonResponse.optJSONArray("users")

                    val newUsers = mutableListOf<JSONObject>()
                    usersArray?.let {
                        for (i in 0 until it.length()) {
                            // A non-object element makes getJSONObject throw, which jumps to the
                            // catch below before the adapter is touched, so the list on screen
                            // stays as it was.
                            newUsers.add(it.getJSONObject(i))
                        }
                    }

                    Log.d("VipManagementActivity", "成功加载 ${newUsers.size} 个用户")

                    // The adapter and its RecyclerView may only be changed on the main thread.
                    runOnUiThread {
                        userAdapter.updateUsers(newUsers)
                    }
                } else {
                    Log.e("VipManagementActivity", "加载用户失败: 响应码=${response.code}, 响应体=$responseBody")
                    runOnUiThread {
                        Toast.makeText(this, "加载用户失败: ${response.code}", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e("VipManagementActivity", "加载用户异常: ${e.message}", e)
                runOnUiThread {
                    Toast.makeText(this, "加载用户失败: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    private fun toggleUserVip(user: JSONObject) {
        // Example: a row with vip true gives newVip false, and the dialog asks whether to revoke
        // VIP.
        val userId = user.optLong("id", 0)
        val currentVip = user.optBoolean("vip", false)
        val newVip = !currentVip

        // 显示确认对话框
        val dialogView = layoutInflater.inflate(R.layout.dialog_confirm, null)
        val builder = AlertDialog.Builder(this, R.style.CustomAlertDialog)
            .setView(dialogView)

        // The dialog is built before the button listeners so both handlers can dismiss this same
        // instance.
        val dialog = builder.create()

        // 设置标题和消息
        val tvTitle = dialogView.findViewById<TextView>(R.id.tvTitle)
        val tvMessage = dialogView.findViewById<TextView>(R.id.tvMessage)
        tvTitle.text = "确认操作"
        tvMessage.text = if (!currentVip) {
            "确定要授予该用户VIP权限吗？"
        } else {
            "确定要取消该用户VIP权限吗？"
        }

        // 取消按钮
        dialogView.findViewById<LinearLayout>(R.id.btnCancel).setOnClickListener {
            dialog.dismiss()
        }

        // 确认按钮
        dialogView.findViewById<LinearLayout>(R.id.btnConfirm).setOnClickListener {
            dialog.dismiss()
            // No progress is shown; the outcome arrives only as a toast once the request finishes.
            setUserVip(userId, newVip)
        }

        dialog.show()
    }

    private fun setUserVip(userId: Long, isVip: Boolean) {
        Thread {
            try {
                // For user 42 being granted VIP the body is {"userId":42,"isVip":true}.
                val json = JSONObject().apply {
                    put("userId", userId)
                    put("isVip", isVip)
                }
                val requestBody = RequestBody.create("application/json; charset=utf-8".toMediaTypeOrNull(), json.toString())
                val request = Request.Builder()
                    .url("https://service.example/api/admin/users/set-vip")
                    .header("Authorization", "Bearer $adminToken")
                    .post(requestBody)
                    .build()

                val response = okHttpClient.newCall(request).execute()
                val responseBody = response.body?.string()

                // Result handling runs on the UI thread so it can show toasts; the reload below
                // starts its own background thread.
                runOnUiThread {
                    if (response.isSuccessful && responseBody != null) {
                        val jsonResponse = JSONObject(responseBody)
                        // A response without a success field counts as a failure.
                        val success = jsonResponse.optBoolean("success", false)
                        val message = jsonResponse.optString("message", "")

                        if (success) {
                            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
                            // 刷新列表，不带搜索条件
                            // The reload has no query, so after a change the full list is shown
                            // even if a search was active.
                            loadUsers("")
                        } else {
                            Toast.makeText(this, "操作失败", Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        // A non-2xx reply shows its HTTP status code, while a 2xx reply whose
                        // success flag is false shows only the generic failure text.
                        Toast.makeText(this, "操作失败: ${response.code}", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                runOnUiThread {
                    Toast.makeText(this, "操作失败: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }
}
