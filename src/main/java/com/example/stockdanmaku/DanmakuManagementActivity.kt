/*
 * Admin screen that lists danmakus fetched from the server and lets each one be deleted. A bearer
 * token is read from shared preferences in onCreate before the first load. loadDanmakus runs a
 * blocking GET on a plain thread, parses the JSON, and rebuilds the rows through runOnUiThread.
 * deleteDanmaku asks for confirmation, then POSTs the channel and messageId on another thread and
 * calls loadDanmakus again after a successful response. Views are only changed on the UI thread.
 */
package com.example.stockdanmaku

import android.os.Bundle
import android.util.Log
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class DanmakuManagementActivity : AppCompatActivity() {
    
    private lateinit var btnBack: LinearLayout
    private lateinit var danmakuListLayout: LinearLayout
    private lateinit var btnRefresh: LinearLayout
    
    /**
     * A single client with fixed timeouts is shared by the list request and the delete request.
     */
    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .build()
    
    private var adminToken: String = ""
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_danmaku_management)
        
        // 获取管理员令牌
        val sharedPrefs = getSharedPreferences("admin_prefs", MODE_PRIVATE)
        // Falls back to an empty string when no token is stored, in which case the header is sent
        // as "Bearer " with nothing after it.
        adminToken = sharedPrefs.getString("admin_token", "") ?: ""
        
        initViews()
        setupClickListeners()
        
        // 加载弹幕列表
        loadDanmakus()
    }
    
    private fun initViews() {
        btnBack = findViewById(R.id.btnBack)
        danmakuListLayout = findViewById(R.id.danmakuListLayout)
        btnRefresh = findViewById(R.id.btnRefresh)
    }
    
    private fun setupClickListeners() {
        btnBack.setOnClickListener {
            finish()
        }
        
        btnRefresh.setOnClickListener {
            loadDanmakus()
        }
    }
    
    /**
     * Clears the old rows right away so stale entries vanish while the request is in flight.
     */
    private fun loadDanmakus() {
        // 清空现有列表
        danmakuListLayout.removeAllViews()
        
        Thread {
            try {
                val request = Request.Builder()
                    .url("https://app-server.example/api/admin/danmaku/display")
                    .header("Authorization", "Bearer $adminToken")
                    .build()
                
                // execute blocks until the response arrives, which is why this runs on a separate
                // thread and not the main thread.
                val response = okHttpClient.newCall(request).execute()
                // The body can be read only once, so it is kept as a string. A null body falls
                // through to the failure toast.
                val responseBody = response.body?.string()
                
                // 调试信息
                Log.d("DanmakuManagement", "响应码: ${response.code}")
                Log.d("DanmakuManagement", "响应体: $responseBody")
                
                // Any non-2xx status shows a toast with the status code and leaves the list empty.
                if (response.isSuccessful && responseBody != null) {
                    val jsonResponse = JSONObject(responseBody)
                    // optJSONArray returns null when "danmakus" is missing or not an array, and
                    // that leads to the empty-state view below.
                    val danmakusArray = jsonResponse.optJSONArray("danmakus")
                    
                    // 调试：显示弹幕数量
                    val total = jsonResponse.optInt("total")
                    // The "total" value is only logged. The rows shown come from the array length.
                    Log.d("DanmakuManagement", "弹幕数量: $total")
                    
                    runOnUiThread {
                        // Cleared again here, so a load that overlaps another one replaces its
                        // rows instead of adding to them.
                        danmakuListLayout.removeAllViews()
                        if (danmakusArray != null && danmakusArray.length() > 0) {
                            for (i in 0 until danmakusArray.length()) {
                                val danmaku = danmakusArray.getJSONObject(i)
                                // Missing fields turn into 0 or an empty string rather than
                                // throwing, so a malformed entry still gets a row.
                                val messageId = danmaku.optLong("messageId")
                                val content = danmaku.optString("content")
                                val channel = danmaku.optString("channel")
                                val createTime = danmaku.optString("createTime")
                                
                                Log.d("DanmakuManagement", "弹幕: $content, 频道: $channel, ID: $messageId")
                                
                                // 创建弹幕项视图
                                val itemView = layoutInflater.inflate(R.layout.item_danmaku_management, danmakuListLayout, false)
                                
                                val tvContent = itemView.findViewById<TextView>(R.id.tvContent)
                                val tvChannel = itemView.findViewById<TextView>(R.id.tvChannel)
                                val tvTime = itemView.findViewById<TextView>(R.id.tvTime)
                                val btnDelete = itemView.findViewById<LinearLayout>(R.id.btnDelete)
                                
                                tvContent.text = content
                                tvChannel.text = "频道: $channel"
                                // The raw createTime string goes through formatTimestamp, which
                                // handles both numeric and non-numeric values.
                                tvTime.text = formatTimestamp(createTime)
                                
                                btnDelete.setOnClickListener {
                                    // Each listener holds this row's own messageId and channel, so
                                    // a tap deletes only the entry it belongs to.
                                    deleteDanmaku(messageId, channel)
                                }
                                
                                danmakuListLayout.addView(itemView)
                            }
                        } else {
                            // 显示空状态
                            val emptyView = TextView(this)
                            emptyView.text = "显示弹幕库为空"
                            emptyView.textSize = 16f
                            emptyView.setTextColor(getColor(R.color.text_secondary))
                            // Padding values are raw pixels, not dp.
                            emptyView.setPadding(20, 40, 20, 20)
                            danmakuListLayout.addView(emptyView)
                        }
                    }
                } else {
                    runOnUiThread {
                        Toast.makeText(this, "获取弹幕列表失败: ${response.code}", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                // Catches network errors and JSONException from a body that is not valid JSON.
                // Both end up as a toast with the exception message.
                e.printStackTrace()
                runOnUiThread {
                    Toast.makeText(this, "获取弹幕列表失败: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }
    
    /**
     * Accepts epoch values in seconds or milliseconds and formats them in the device's locale and
     * time zone. A value below 10000000000 is treated as seconds: 1700000000 is multiplied to
     * 1700000000000 ms, while 1700000000000 is used as it is. Any string that fails toLong, such
     * as an already formatted date, is returned unchanged.
     */
    private fun formatTimestamp(timestampStr: String): String {
        return try {
            // 尝试解析时间戳
            val timestamp = timestampStr.toLong()
            val date = if (timestamp < 10000000000L) {
                // 秒级时间戳
                Date(timestamp * 1000)
            } else {
                // 毫秒级时间戳
                Date(timestamp)
            }
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            sdf.format(date)
        } catch (e: Exception) {
            // 如果不是时间戳，直接返回原字符串
            timestampStr
        }
    }
    
    /**
     * Only shows the confirmation dialog. The request is sent only when the confirm button is
     * tapped, and cancel does nothing more than close the dialog.
     */
    private fun deleteDanmaku(messageId: Long, channel: String) {
        // 显示确认对话框
        val dialogView = layoutInflater.inflate(R.layout.dialog_confirm, null)
        val dialog = AlertDialog.Builder(this, R.style.CustomAlertDialog)
            .setView(dialogView)
            .create()
        
        val tvTitle = dialogView.findViewById<TextView>(R.id.tvTitle)
        val tvMessage = dialogView.findViewById<TextView>(R.id.tvMessage)
        
        tvTitle.text = "确认删除"
        tvMessage.text = "确定要删除这条弹幕吗？"
        
        dialogView.findViewById<LinearLayout>(R.id.btnCancel).setOnClickListener {
            dialog.dismiss()
        }
        
        dialogView.findViewById<LinearLayout>(R.id.btnConfirm).setOnClickListener {
            // The dialog is closed before the request starts, so there is no visible progress
            // while it runs.
            dialog.dismiss()
            
            Thread {
                try {
                    val requestBody = JSONObject().apply {
                        put("channel", channel)
                        // Produces a body such as {"channel":"public","messageId":42}, naming the
                        // row to remove.
                        put("messageId", messageId)
                    }
                    
                    val mediaType = "application/json; charset=utf-8".toMediaTypeOrNull()
                    val body = requestBody.toString().toRequestBody(mediaType)
                    
                    val request = Request.Builder()
                        .url("https://app-server.example/api/admin/danmaku/delete")
                        .header("Authorization", "Bearer $adminToken")
                        .post(body)
                        .build()
                    
                    val response = okHttpClient.newCall(request).execute()
                    // The status code stays readable after close because it comes from the
                    // response line, not the body.
                    response.close()
                    
                    runOnUiThread {
                        // Only a 2xx status counts as success. The list reloads only then, and
                        // loadDanmakus starts its own worker thread.
                        if (response.isSuccessful) {
                            Toast.makeText(this, "弹幕删除成功", Toast.LENGTH_SHORT).show()
                            // 重新加载弹幕列表
                            loadDanmakus()
                        } else {
                            Toast.makeText(this, "删除失败: ${response.code}", Toast.LENGTH_SHORT).show()
                        }
                    }
                } catch (e: Exception) {
                    // Network failures reach this point without a status code, so the toast shows
                    // the exception message instead.
                    e.printStackTrace()
                    runOnUiThread {
                        Toast.makeText(this, "删除失败: ${e.message}", Toast.LENGTH_SHORT).show()
                    }
                }
            }.start()
        }
        
        dialog.show()
    }
}
