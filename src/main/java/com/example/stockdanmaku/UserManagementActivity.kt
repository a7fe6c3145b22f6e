/*
 * Shows an admin list of user accounts fetched from a server, with search, refresh and deletion
 * for each row. onCreate reads a stored bearer token once, wires the buttons and starts the first
 * load. loadUsers and the delete confirmation both send that token and run the blocking OkHttp
 * call on a new thread. Every view change is handed back through runOnUiThread. A successful
 * delete reloads the list with the text now in the search box, so the admin's filter is kept.
 */
package com.example.stockdanmaku

import android.os.Bundle
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

class UserManagementActivity : AppCompatActivity() {

    private lateinit var btnBack: LinearLayout
    private lateinit var btnSearch: LinearLayout
    private lateinit var etSearch: EditText
    private lateinit var userListLayout: LinearLayout
    private lateinit var btnRefresh: LinearLayout
    /**
     * One client is shared by every load and delete request on this screen, so those calls reuse
     * its connection pool instead of building a client per call.
     */
    private val okHttpClient = OkHttpClient()
    /**
     * Sent as the bearer credential on every request; the elvis fallback in onCreate keeps it
     * non-null even when getString yields null.
     */
    private var adminToken: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_management)

        // 获取管理员token
        val prefs = getSharedPreferences("admin_prefs", MODE_PRIVATE)
        // This must run before the loadUsers call at the end of onCreate, because the worker
        // thread reads adminToken when it builds its Authorization header.
        adminToken = prefs.getString("admin_token", "") ?: ""

        btnBack = findViewById(R.id.btnBack)
        btnSearch = findViewById(R.id.btnSearch)
        etSearch = findViewById(R.id.etSearch)
        userListLayout = findViewById(R.id.userListLayout)
        btnRefresh = findViewById(R.id.btnRefresh)

        btnBack.setOnClickListener {
            finish()
        }

        btnSearch.setOnClickListener {
            // Trimming keeps surrounding spaces out of the query; a box holding only blanks trims
            // to empty and loads the unfiltered list, just as Refresh does.
            val query = etSearch.text.toString().trim()
            loadUsers(query)
        }

        btnRefresh.setOnClickListener {
            loadUsers("")
        }

        loadUsers("")
    }

    private fun loadUsers(query: String) {
        // Old rows are cleared before the request and again when its result arrives, so a search
        // or refresh never appends to the previous results, even when two loads overlap.
        userListLayout.removeAllViews()

        Thread {
            try {
                // An empty query leaves out the parameter entirely. Otherwise the text is
                // form-encoded, so a b&c is sent as a+b%26c and cannot split the query string.
                val url = if (query.isEmpty()) {
                    "https://app.example/api/admin/users"
                } else {
                    "https://app.example/api/admin/users?query=${URLEncoder.encode(query, "UTF-8")}"
                }

                val request = Request.Builder()
                    .url(url)
                    .header("Authorization", "Bearer $adminToken")
                    .build()

                val response = okHttpClient.newCall(request).execute()
                // string() consumes the body, so it is read exactly once here on the worker thread
                // and parsed from this copy.
                val responseBody = response.body?.string()

                // A non-2xx status or a missing body goes to the toast that shows the status code.
                // Malformed JSON throws from the JSONObject constructor and lands in the catch
                // block instead.
                if (response.isSuccessful && responseBody != null) {
                    val jsonObject = JSONObject(responseBody)
                    // optJSONArray yields null when users is absent or is not an array; the UI
                    // branch treats that the same as an empty list and shows the empty-state text.
                    val usersArray = jsonObject.optJSONArray("users")

                    runOnUiThread {
                        userListLayout.removeAllViews()
                        if (usersArray != null && usersArray.length() > 0) {
                            for (i in 0 until usersArray.length()) {
                                val user = usersArray.getJSONObject(i)
                                // optLong returns 0 when userId is missing, and that value is what
                                // this row's delete button will later send.
                                val userId = user.optLong("userId")
                                val nickname = user.optString("nickname")
                                val phone = user.optString("phone")
                                val createTime = user.optString("createTime")
                                val online = user.optBoolean("online", false)

                                val createTimeFormatted = formatTimestamp(createTime)

                                // The list is passed as parent with attachToRoot false so the row
                                // receives the list's layout params; the row is added explicitly
                                // by addView at the end of the loop body.
                                val itemView = layoutInflater.inflate(
                                    R.layout.item_user_management,
                                    userListLayout,
                                    false
                                )

                                val tvNickname = itemView.findViewById<TextView>(R.id.tvNickname)
                                val tvPhone = itemView.findViewById<TextView>(R.id.tvPhone)
                                val tvOnlineStatus = itemView.findViewById<TextView>(R.id.tvOnlineStatus)
                                val tvRegisterTime = itemView.findViewById<TextView>(R.id.tvRegisterTime)
                                val btnDelete = itemView.findViewById<LinearLayout>(R.id.btnDelete)

                                tvNickname.text = nickname
                                tvPhone.text = "电话: $phone"
                                tvOnlineStatus.text = if (online) "在线" else "离线"
                                tvOnlineStatus.setTextColor(getColor(if (online) R.color.stock_up else R.color.text_hint))
                                tvRegisterTime.text = "注册时间: $createTimeFormatted"

                                // Each listener captures its own row's userId, so tapping delete
                                // on one row targets only that account.
                                btnDelete.setOnClickListener {
                                    deleteUser(userId)
                                }

                                userListLayout.addView(itemView)
                            }
                        } else {
                            // 显示空状态
                            val emptyView = TextView(this@UserManagementActivity).apply {
                                text = "未找到用户"
                                textSize = 16f
                                setTextColor(getColor(R.color.text_secondary))
                                setPadding(20, 40, 20, 20)
                            }
                            userListLayout.addView(emptyView)
                        }
                    }
                } else {
                    runOnUiThread {
                        Toast.makeText(this@UserManagementActivity, "获取用户列表失败: ${response.code}", Toast.LENGTH_SHORT).show()
                    }
                }

            } catch (e: Exception) {
                e.printStackTrace()
                runOnUiThread {
                    Toast.makeText(this@UserManagementActivity, "获取用户列表失败", Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    /**
     * This only builds and shows a confirmation dialog. The DELETE request is sent only after the
     * confirm button is tapped, and cancel just dismisses it.
     */
    private fun deleteUser(userId: Long) {
        val dialogView = layoutInflater.inflate(R.layout.dialog_confirm, null)
        val alertDialog = AlertDialog.Builder(this, R.style.CustomAlertDialog)
            .setView(dialogView)
            .create()

        val tvTitle = dialogView.findViewById<TextView>(R.id.tvTitle)
        val tvMessage = dialogView.findViewById<TextView>(R.id.tvMessage)
        val btnCancel = dialogView.findViewById<LinearLayout>(R.id.btnCancel)
        val btnConfirm = dialogView.findViewById<LinearLayout>(R.id.btnConfirm)

        tvTitle.text = "确认删除"
        tvMessage.text = "确定要删除这个用户吗？"

        btnCancel.setOnClickListener {
            alertDialog.dismiss()
        }

        btnConfirm.setOnClickListener {
            // The dialog closes at once; the outcome is reported only by a toast once the worker
            // thread finishes.
            alertDialog.dismiss()

            Thread {
                try {
                    // An empty JSON object goes as the DELETE body, with the same bearer header
                    // used for listing.
                    val requestBody = "{}".toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())

                    val request = Request.Builder()
                        .url("https://app.example/api/admin/users/$userId")
                        .header("Authorization", "Bearer $adminToken")
                        .delete(requestBody)
                        .build()

                    val response = okHttpClient.newCall(request).execute()
                    // Closing releases only the body; isSuccessful and code are still read from
                    // this response afterwards on the UI thread.
                    response.close()

                    runOnUiThread {
                        if (response.isSuccessful) {
                            Toast.makeText(this@UserManagementActivity, "用户删除成功", Toast.LENGTH_SHORT).show()
                            // 刷新用户列表
                            loadUsers(etSearch.text.toString().trim())
                        } else {
                            Toast.makeText(this@UserManagementActivity, "删除失败: ${response.code}", Toast.LENGTH_SHORT).show()
                        }
                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                    runOnUiThread {
                        Toast.makeText(this@UserManagementActivity, "删除失败: ${e.message}", Toast.LENGTH_SHORT).show()
                    }
                }
            }.start()
        }

        alertDialog.show()
    }

    /**
     * Turns a numeric epoch string into local date-time text. Values below 10000000000 are taken
     * as seconds and scaled, so 1700000000 becomes 1700000000000 ms, while 1700000000000 is used
     * as is. Any string that toLong rejects, such as abc, is returned unchanged.
     */
    private fun formatTimestamp(timestampStr: String): String {
        return try {
            val timestamp = timestampStr.toLong()
            val millis = if (timestamp < 10000000000L) timestamp * 1000 else timestamp
            // A new formatter is built on each call using the device's default locale and time
            // zone, so the same timestamp can render differently on different devices.
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            sdf.format(Date(millis))
        } catch (e: Exception) {
            timestampStr
        }
    }
}
