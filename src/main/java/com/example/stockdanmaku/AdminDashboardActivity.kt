/*
 * Hosts the administrator screen: it reads the saved admin token, binds the statistics,
 * maintenance and version views, and sends every admin request with that token as a Bearer header.
 * Each network call runs on a new plain Thread through one shared OkHttpClient and posts its view
 * updates back with runOnUiThread. Stock updates take one of two paths. showUpdateDialog and
 * doAsyncUpdate start a server task and poll it each second while a progress bar moves. The do…
 * methods send one blocking POST and show the result. Logout clears local credentials even when
 * the server call fails, and onResume reloads statistics and version data.
 */
package com.example.stockdanmaku

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject

/**
 * 管理员仪表盘Activity
 */
class AdminDashboardActivity : AppCompatActivity() {

    /**
     * Filled in onCreate from admin_prefs. Every admin request except logout sends it as "Bearer
     * $adminToken". If it is empty, the activity leaves before any view below is bound.
     */
    private lateinit var adminToken: String
    /**
     * Dashboard counters. Only loadStats writes them, from the server's stats JSON.
     */
    private lateinit var tvTotalUsers: TextView
    private lateinit var tvOnlineUsers: TextView
    private lateinit var tvTotalDanmakus: TextView
    private lateinit var tvPendingReports: TextView
    /**
     * The action buttons are LinearLayouts with click listeners, not Button widgets. findViewById
     * therefore has to be typed as LinearLayout to match the layout.
     */
    private lateinit var btnManageUsers: LinearLayout
    private lateinit var btnManageDanmakus: LinearLayout
    private lateinit var btnManageReports: LinearLayout
    private lateinit var btnManageVip: LinearLayout
    private lateinit var btnStockSearch: LinearLayout
    private lateinit var btnImportStocks: LinearLayout
    private lateinit var btnUpdateEtf: LinearLayout
    private lateinit var btnUpdateStocksAndEtfs: LinearLayout
    private lateinit var btnAdminLogout: LinearLayout
    
    /**
     * Read-only labels: the installed version comes from the package manager, and the latest
     * version and update URL come from the server.
     */
    private lateinit var tvCurrentVersion: TextView
    private lateinit var tvLatestVersion: TextView
    private lateinit var tvUpdateUrl: TextView
    private lateinit var btnCheckUpdate: LinearLayout
    /**
     * Editable version form. checkVersionUpdate fills it from the server, and saveVersionInfo
     * reads it back and posts it.
     */
    private lateinit var etVersion: EditText
    private lateinit var etMinVersion: EditText
    private lateinit var etUpdateUrl: EditText
    private lateinit var swForceUpdate: Switch
    private lateinit var etReleaseNotes: EditText
    private lateinit var btnSaveVersion: LinearLayout
    /**
     * Forbidden-word actions. Upload goes through the system file picker, and viewing opens a
     * separate screen.
     */
    private lateinit var btnUploadForbiddenWords: LinearLayout
    private lateinit var btnViewForbiddenWords: LinearLayout
    /**
     * Request code passed to startActivityForResult in pickFile. onActivityResult checks it before
     * treating the result as a chosen file.
     */
    private val PICK_FILE_REQUEST = 100
    /**
     * Shared by every request in this class. Connect, read and write each get five minutes, so a
     * blocking update call can wait that long before it throws into its catch branch.
     */
    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.MINUTES)
        .readTimeout(5, TimeUnit.MINUTES)
        .writeTimeout(5, TimeUnit.MINUTES)
        .build()

    /**
     * Order matters here: token check first, then view binding, then listeners, then the first
     * loads. Listeners and loads use the lateinit views, which must already be assigned.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_admin_dashboard)

        // The token is read only once, here. A token written to admin_prefs later is not picked up
        // until the activity is created again.
        val sharedPref = getSharedPreferences("admin_prefs", MODE_PRIVATE)
        adminToken = sharedPref.getString("admin_token", "") ?: ""
        // An empty or missing token sends the user to the login screen. The return skips the view
        // binding. Because finish() is called inside onCreate, the activity skips onStart and
        // onResume, so loadStats never touches the unbound views.
        if (adminToken.isEmpty()) {
            startActivity(Intent(this, AdminLoginActivity::class.java))
            finish()
            return
        }

        // 初始化视图
        tvTotalUsers = findViewById(R.id.tvTotalUsers)
        tvOnlineUsers = findViewById(R.id.tvOnlineUsers)
        tvTotalDanmakus = findViewById(R.id.tvTotalDanmakus)
        tvPendingReports = findViewById(R.id.tvPendingReports)
        btnManageUsers = findViewById(R.id.btnManageUsers)
        btnManageDanmakus = findViewById(R.id.btnManageDanmakus)
        btnManageReports = findViewById(R.id.btnManageReports)
        btnManageVip = findViewById(R.id.btnManageVip)
        btnStockSearch = findViewById(R.id.btnStockSearch)
        btnImportStocks = findViewById(R.id.btnImportStocks)
        btnUpdateEtf = findViewById(R.id.btnUpdateEtf)
        btnUpdateStocksAndEtfs = findViewById(R.id.btnUpdateStocksAndEtfs)
        btnAdminLogout = findViewById(R.id.btnAdminLogout)
        
        tvCurrentVersion = findViewById(R.id.tvCurrentVersion)
        tvLatestVersion = findViewById(R.id.tvLatestVersion)
        tvUpdateUrl = findViewById(R.id.tvUpdateUrl)
        btnCheckUpdate = findViewById(R.id.btnCheckUpdate)
        etVersion = findViewById(R.id.etVersion)
        etMinVersion = findViewById(R.id.etMinVersion)
        etUpdateUrl = findViewById(R.id.etUpdateUrl)
        swForceUpdate = findViewById(R.id.swForceUpdate)
        etReleaseNotes = findViewById(R.id.etReleaseNotes)
        btnSaveVersion = findViewById(R.id.btnSaveVersion)
        btnUploadForbiddenWords = findViewById(R.id.btnUploadForbiddenWords)
        btnViewForbiddenWords = findViewById(R.id.btnViewForbiddenWords)

        // 设置点击监听
        btnManageUsers.setOnClickListener {
            startActivity(Intent(this, UserManagementActivity::class.java))
        }
        btnManageDanmakus.setOnClickListener {
            startActivity(Intent(this, DanmakuManagementActivity::class.java))
        }
        // Reports only shows a toast; no screen is opened.
        btnManageReports.setOnClickListener {
            showToast("举报管理功能")
        }
        btnManageVip.setOnClickListener {
            startActivity(Intent(this, VipManagementActivity::class.java))
        }
        btnStockSearch.setOnClickListener {
            startActivity(Intent(this, StockSearchActivity::class.java))
        }
        // This button does not call importStockData. It opens showUpdateDialog with the endpoint
        // "update-async", which leads to the polled task flow in doAsyncUpdate.
        btnImportStocks.setOnClickListener {
            showUpdateDialog("巨潮资讯", "update-async")
        }
        // The ETF update goes through a confirmation dialog and then a single blocking POST, not
        // the polled task flow.
        btnUpdateEtf.setOnClickListener {
            updateEtfFromFile()
        }
        // Shares showUpdateDialog and doAsyncUpdate with the import button. Only the source label
        // and the endpoint suffix, "update-all-async", differ.
        btnUpdateStocksAndEtfs.setOnClickListener {
            showUpdateDialog("AkShare", "update-all-async")
        }
        btnAdminLogout.setOnClickListener {
            showLogoutConfirmDialog()
        }

        // 版本信息点击监听
        btnCheckUpdate.setOnClickListener {
            checkVersionUpdate()
        }
        
        btnSaveVersion.setOnClickListener {
            saveVersionInfo()
        }
        // Only opens the picker. The upload starts later, from onActivityResult.
        btnUploadForbiddenWords.setOnClickListener {
            pickFile()
        }
        btnViewForbiddenWords.setOnClickListener {
            viewForbiddenWords()
        }

        // 加载统计数据
        loadStats()
        
        // 加载版本信息
        loadVersionInfo()
    }

    /**
     * GETs the admin stats and writes the four counters. If the status is not 2xx or the body is
     * null, nothing happens and the labels keep their previous text.
     */
    private fun loadStats() {
        Thread {
            try {
                val request = Request.Builder()
                    .url("https://app-server.example/api/admin/stats")
                    .header("Authorization", "Bearer $adminToken")
                    .build()

                val response = okHttpClient.newCall(request).execute()
                val responseBody = response.body?.string()

                if (response.isSuccessful && responseBody != null) {
                    val json = JSONObject(responseBody)
                    // The JSON is parsed on the worker thread, but views may only be changed on
                    // the main thread, so the assignments are posted.
                    runOnUiThread {
                        // optLong turns a missing or non-numeric key into 0. A server reply of
                        // {"totalUsers":12} therefore shows 12, 0, 0, 0.
                        tvTotalUsers.text = json.optLong("totalUsers", 0).toString()
                        tvOnlineUsers.text = json.optLong("onlineUsers", 0).toString()
                        tvTotalDanmakus.text = json.optLong("totalDanmakus", 0).toString()
                        tvPendingReports.text = json.optLong("pendingReports", 0).toString()
                    }
                }
            } catch (e: Exception) {
                // Failures such as a timeout or bad JSON are only printed, so the user sees no
                // error message.
                e.printStackTrace()
            }
        }.start()
    }

    /**
     * Confirmation dialog for doImportStocks, built from the shared dialog_confirm layout with its
     * own title and message. Confirm closes this dialog before the progress dialog opens.
     */
    private fun importStockData() {
        // 使用美化的对话框
        val dialogView = layoutInflater.inflate(R.layout.dialog_confirm, null)
        // The custom layout carries its own buttons, so the AlertDialog gets no built-in buttons.
        // Each button's listener has to dismiss the dialog itself.
        val dialog = AlertDialog.Builder(this, R.style.CustomAlertDialog)
            .setView(dialogView)
            .create()

        val tvTitle = dialogView.findViewById<TextView>(R.id.tvTitle)
        val tvMessage = dialogView.findViewById<TextView>(R.id.tvMessage)
        val btnCancel = dialogView.findViewById<LinearLayout>(R.id.btnCancel)
        val btnConfirm = dialogView.findViewById<LinearLayout>(R.id.btnConfirm)

        tvTitle.text = "更新股票"
        tvMessage.text = "确定要从巨潮资讯更新股票数据吗？"

        btnCancel.setOnClickListener { dialog.dismiss() }
        btnConfirm.setOnClickListener {
            dialog.dismiss()
            doImportStocks()
        }

        dialog.show()
    }

    /**
     * 显示更新确认对话框
     */
    private fun showUpdateDialog(sourceName: String, apiEndpoint: String) {
        // Confirmation step for both polled stock updates. sourceName is only used in the display
        // text, and apiEndpoint is passed unchanged to doAsyncUpdate as the last part of the URL.
        val dialogView = layoutInflater.inflate(R.layout.dialog_update_stocks, null)
        val dialog = AlertDialog.Builder(this, R.style.CustomAlertDialog)
            .setView(dialogView)
            .create()

        val tvMessage = dialogView.findViewById<TextView>(R.id.tvMessage)
        val btnCancel = dialogView.findViewById<LinearLayout>(R.id.btnCancel)
        val btnConfirm = dialogView.findViewById<LinearLayout>(R.id.btnConfirm)

        tvMessage.text = "确定要从 $sourceName 更新股票数据吗？"

        btnCancel.setOnClickListener { dialog.dismiss() }
        btnConfirm.setOnClickListener {
            dialog.dismiss()
            // The confirm dialog is dismissed first, so the progress dialog shown by doAsyncUpdate
            // is never stacked on top of it.
            doAsyncUpdate(sourceName, apiEndpoint)
        }

        dialog.show()
    }

    /**
     * 执行异步更新
     */
    private fun doAsyncUpdate(sourceName: String, apiEndpoint: String) {
        // 显示进度对话框
        val progressView = layoutInflater.inflate(R.layout.dialog_progress, null)
        // Starts a server-side update task and follows it until it ends. The progress dialog is
        // shown on the main thread. A worker thread POSTs to stocks/$apiEndpoint, reads a taskId,
        // then polls task/progress/$taskId once a second. Every exit path dismisses the progress
        // dialog and shows a result or error dialog.
        val progressBar = progressView.findViewById<ProgressBar>(R.id.progressBar)
        val tvProgressTitle = progressView.findViewById<TextView>(R.id.tvTitle)
        val tvProgressMessage = progressView.findViewById<TextView>(R.id.tvMessage)

        tvProgressTitle.text = "正在更新股票 - $sourceName"
        tvProgressMessage.text = "正在连接数据源..."
        // The server's "progress" value is written straight into the bar, so it is read on a 0–100
        // scale. ProgressBar clamps values outside that range.
        progressBar.max = 100
        progressBar.progress = 0

        // Not cancellable, so only this method's code can close it: the error branches, the final
        // poll, or the catch block.
        val progressDialog = AlertDialog.Builder(this, R.style.CustomAlertDialog)
            .setView(progressView)
            .setCancelable(false)
            .create()
        progressDialog.show()

        // 在后台线程中执行异步更新
        Thread {
            // One try covers the start request, JSON parsing and the whole polling loop. Any
            // exception thrown on the worker thread ends the task view through the catch at the
            // bottom.
            try {
                // 调用异步更新接口
                val request = Request.Builder()
                    .url("https://app-server.example/api/admin/stocks/$apiEndpoint")
                    .header("Authorization", "Bearer $adminToken")
                    .post(RequestBody.create(
                        "application/json; charset=utf-8".toMediaTypeOrNull(),
                        "{}"
                    ))
                    .build()

                // execute() blocks this worker thread for up to the client timeouts.
                val response = okHttpClient.newCall(request).execute()
                val responseBody = response.body?.string()

                // The start call counts as failed when the status is not 2xx or there is no body.
                // The dialog then says the task could not be started.
                if (!response.isSuccessful || responseBody == null) {
                    runOnUiThread {
                        progressDialog.dismiss()
                        val errorView = layoutInflater.inflate(R.layout.dialog_update_result, null)
                        val tvTitle = errorView.findViewById<TextView>(R.id.tvTitle)
                        val tvMessage = errorView.findViewById<TextView>(R.id.tvMessage)
                        val btnConfirm = errorView.findViewById<LinearLayout>(R.id.btnConfirm)

                        tvTitle.text = "更新失败"
                        tvMessage.text = "启动更新任务失败"

                        val errorDialog = AlertDialog.Builder(this, R.style.CustomAlertDialog)
                            .setView(errorView)
                            .create()

                        btnConfirm.setOnClickListener { errorDialog.dismiss() }
                        errorDialog.show()
                    }
                    // return@Thread leaves only the Runnable lambda, which ends this worker thread
                    // without entering the polling loop.
                    return@Thread
                }

                // 解析任务ID
                val jsonResponse = JSONObject(responseBody)
                // A reply without "taskId", or with an empty one, gives "". Polling is impossible
                // without it, so a separate error dialog is shown.
                val taskId = jsonResponse.optString("taskId", "")

                if (taskId.isEmpty()) {
                    runOnUiThread {
                        progressDialog.dismiss()
                        val errorView = layoutInflater.inflate(R.layout.dialog_update_result, null)
                        val tvTitle = errorView.findViewById<TextView>(R.id.tvTitle)
                        val tvMessage = errorView.findViewById<TextView>(R.id.tvMessage)
                        val btnConfirm = errorView.findViewById<LinearLayout>(R.id.btnConfirm)

                        tvTitle.text = "更新失败"
                        tvMessage.text = "获取任务ID失败"

                        val errorDialog = AlertDialog.Builder(this, R.style.CustomAlertDialog)
                            .setView(errorView)
                            .create()

                        btnConfirm.setOnClickListener { errorDialog.dismiss() }
                        errorDialog.show()
                    }
                    return@Thread
                }

                // 轮询任务进度
                var isCompleted = false
                // The loop ends on a "completed" or "failed" status; an error reply (non-2xx)
                // counts as "failed". A null body or any other status keeps it polling. A body that
                // is not JSON makes JSONObject throw, which ends the loop in the catch branch. The
                // progress dialog cannot be cancelled, so those are the only ways out.
                while (!isCompleted) {
                    // The sleep comes before each request, so the first poll goes out about one
                    // second after the task starts. An interrupt during the sleep throws into the
                    // catch block.
                    Thread.sleep(1000) // 每秒查询一次

                    val progressRequest = Request.Builder()
                        .url("https://app-server.example/api/admin/task/progress/$taskId")
                        .header("Authorization", "Bearer $adminToken")
                        .get()
                        .build()

                    // Each poll is a new blocking call with the same token. ResponseBody.string()
                    // reads the body fully and closes it.
                    val progressResponse = okHttpClient.newCall(progressRequest).execute()
                    val progressBody = progressResponse.body?.string()

                    if (progressBody != null) {
                        // The body is parsed whether or not the status code is 2xx. An error
                        // reply (expired token, unknown task) ends polling as failed, showing its
                        // "error" text.
                        val progressJson = JSONObject(progressBody)
                        val status = if (progressResponse.isSuccessful) progressJson.optString("status", "") else "failed"
                        // A missing "progress" resets the bar to 0, and a missing "message" clears
                        // the text, for every poll that lacks them.
                        val progress = progressJson.optInt("progress", 0)
                        val message = progressJson.optString("message", "")

                        // Posted on every poll, including the final one. The bar shows the last
                        // reported value just before the dialog closes.
                        runOnUiThread {
                            progressBar.progress = progress
                            tvProgressMessage.text = message
                        }

                        // Only these two values end the loop. Any other status, such as a running
                        // state or "", keeps polling.
                        if (status == "completed" || status == "failed") {
                            isCompleted = true

                            runOnUiThread {
                                progressDialog.dismiss()

                                // progressJson is captured by this posted block. It is the parsed
                                // final reply, not a later one.
                                if (status == "completed") {
                                    // 获取结果
                                    val result = progressJson.optJSONObject("result")
                                    if (result != null) {
                                        val savedCount = result.optInt("savedCount", 0)
                                        val updatedCount = result.optInt("updatedCount", 0)
                                        val deletedCount = result.optInt("deletedCount", 0)
                                        val skippedCount = result.optInt("skippedCount", 0)
                                        val totalCount = result.optInt("totalCount", 0)

                                        // This message shadows the progress message above. Only
                                        // keys present in result get a line. For
                                        // {"savedCount":3,"totalCount":10} the text is the heading
                                        // plus one line for 3 new and one for 10 in total;
                                        // updated, deleted and skipped are left out rather than
                                        // shown as 0.
                                        val message = buildString {
                                            append("更新完成！\n\n")
                                            // has() decides whether a line appears, and optInt
                                            // supplies the number, so a key holding a non-numeric
                                            // value still appears with 0.
                                            if (result.has("savedCount")) append("新增：$savedCount\n")
                                            if (result.has("updatedCount")) append("更新：$updatedCount\n")
                                            if (result.has("deletedCount")) append("删除（退市）：$deletedCount\n")
                                            if (result.has("skippedCount")) append("跳过：$skippedCount\n")
                                            if (result.has("totalCount")) append("总计：$totalCount\n")
                                        }

                                        // 使用美化的对话框显示结果
                                        val resultView = layoutInflater.inflate(R.layout.dialog_update_result, null)
                                        val tvTitle = resultView.findViewById<TextView>(R.id.tvTitle)
                                        val tvMessage = resultView.findViewById<TextView>(R.id.tvMessage)
                                        val btnConfirm = resultView.findViewById<LinearLayout>(R.id.btnConfirm)

                                        tvTitle.text = "更新成功"
                                        tvMessage.text = message

                                        val resultDialog = AlertDialog.Builder(this, R.style.CustomAlertDialog)
                                            .setView(resultView)
                                            .create()

                                        btnConfirm.setOnClickListener {
                                            resultDialog.dismiss()
                                        }

                                        resultDialog.show()
                                    } else {
                                        // A completed status without a "result" object shows only
                                        // a short toast.
                                        showToast("更新完成")
                                    }
                                } else {
                                    // Without an "error" key, the text falls back to the
                                    // unknown-error string. This also covers non-2xx poll replies
                                    // that have no error field.
                                    val error = progressJson.optString("error", "未知错误")
                                    val resultView = layoutInflater.inflate(R.layout.dialog_update_result, null)
                                    val tvTitle = resultView.findViewById<TextView>(R.id.tvTitle)
                                    val tvMessage = resultView.findViewById<TextView>(R.id.tvMessage)
                                    val btnConfirm = resultView.findViewById<LinearLayout>(R.id.btnConfirm)

                                    tvTitle.text = "更新失败"
                                    tvMessage.text = error

                                    val resultDialog = AlertDialog.Builder(this, R.style.CustomAlertDialog)
                                        .setView(resultView)
                                        .create()

                                    btnConfirm.setOnClickListener {
                                        resultDialog.dismiss()
                                    }

                                    resultDialog.show()
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // Reached on network errors, timeouts, non-JSON bodies and interrupts. This branch
                // uses a standard titled AlertDialog, not the custom result layout. A null
                // exception message appears as "null" in the text.
                e.printStackTrace()
                runOnUiThread {
                    // The guard skips dismissing a dialog that is no longer showing.
                    if (progressDialog.isShowing) {
                        progressDialog.dismiss()
                    }
                    AlertDialog.Builder(this, R.style.CustomAlertDialog)
                        .setTitle("更新失败")
                        .setMessage("发生错误：${e.message}")
                        .setPositiveButton("确定", null)
                        .show()
                }
            }
        }.start()
    }

    /**
     * Blocking variant of the stock update. One POST to stocks/update waits for the whole job, and
     * the reply itself carries the counts. Nothing here polls, so the progress dialog stays up
     * until the call returns or fails.
     */
    private fun doImportStocks() {
        // 显示进度对话框
        val progressView = layoutInflater.inflate(R.layout.dialog_progress, null)
        val tvTitle = progressView.findViewById<TextView>(R.id.tvTitle)
        val tvMessage = progressView.findViewById<TextView>(R.id.tvMessage)
        tvTitle.text = "正在更新股票"
        tvMessage.text = "正在从巨潮资讯更新股票数据，请稍候..."

        val progressDialog = AlertDialog.Builder(this, R.style.CustomAlertDialog)
            .setView(progressView)
            .setCancelable(false)
            .create()
        progressDialog.show()

        // 在后台线程中执行更新
        Thread {
            try {
                val request = Request.Builder()
                    .url("https://app-server.example/api/admin/stocks/update")
                    .header("Authorization", "Bearer $adminToken")
                    .post(RequestBody.create(
                        "application/json; charset=utf-8".toMediaTypeOrNull(),
                        "{}"
                    ))
                    .build()

                val response = okHttpClient.newCall(request).execute()
                val responseBody = response.body?.string()

                // Status check, JSON parsing and dialog building all happen inside this posted
                // block on the main thread, not on the worker thread.
                runOnUiThread {
                    if (progressDialog.isShowing) {
                        progressDialog.dismiss()
                    }

                    if (response.isSuccessful && responseBody != null) {
                        val json = JSONObject(responseBody)
                        // The HTTP status only gates entry here. The body's "success" flag picks
                        // success or failure, and a missing flag counts as failure.
                        val success = json.optBoolean("success", false)
                        val message = json.optString("message", "")

                        if (success) {
                            // trimIndent strips the common indentation from the raw string. Counts
                            // come from stockNew, stockUpdated and stockDelisted, each 0 when
                            // missing.
                            val successMessage = """
                                股票更新完成！
                                
                                新增：${json.optInt("stockNew", 0)}
                                更新：${json.optInt("stockUpdated", 0)}
                                退市：${json.optInt("stockDelisted", 0)}
                            """.trimIndent()

                            val dialogView = layoutInflater.inflate(R.layout.dialog_update_result, null)
                            val tvDialogTitle = dialogView.findViewById<TextView>(R.id.tvTitle)
                            val tvDialogMessage = dialogView.findViewById<TextView>(R.id.tvMessage)
                            val btnConfirm = dialogView.findViewById<LinearLayout>(R.id.btnConfirm)

                            tvDialogTitle.text = "更新成功"
                            tvDialogMessage.text = successMessage

                            val dialog = AlertDialog.Builder(this, R.style.CustomAlertDialog)
                                .setView(dialogView)
                                .create()

                            btnConfirm.setOnClickListener { dialog.dismiss() }
                            dialog.show()
                        } else {
                            val dialogView = layoutInflater.inflate(R.layout.dialog_update_result, null)
                            val tvDialogTitle = dialogView.findViewById<TextView>(R.id.tvTitle)
                            val tvDialogMessage = dialogView.findViewById<TextView>(R.id.tvMessage)
                            val btnConfirm = dialogView.findViewById<LinearLayout>(R.id.btnConfirm)

                            tvDialogTitle.text = "更新失败"
                            // On a failure reply the server's "message" is shown as is; if it is
                            // missing, the dialog text is empty.
                            tvDialogMessage.text = message

                            val dialog = AlertDialog.Builder(this, R.style.CustomAlertDialog)
                                .setView(dialogView)
                                .create()

                            btnConfirm.setOnClickListener { dialog.dismiss() }
                            dialog.show()
                        }
                    } else {
                        val dialogView = layoutInflater.inflate(R.layout.dialog_update_result, null)
                        val tvDialogTitle = dialogView.findViewById<TextView>(R.id.tvTitle)
                        val tvDialogMessage = dialogView.findViewById<TextView>(R.id.tvMessage)
                        val btnConfirm = dialogView.findViewById<LinearLayout>(R.id.btnConfirm)

                        tvDialogTitle.text = "更新失败"
                        // Non-2xx, or a null body, shows only the HTTP status code, e.g. a 401
                        // shows "…：401". The body is not displayed.
                        tvDialogMessage.text = "网络请求失败：${response.code}"

                        val dialog = AlertDialog.Builder(this, R.style.CustomAlertDialog)
                            .setView(dialogView)
                            .create()

                        btnConfirm.setOnClickListener { dialog.dismiss() }
                        dialog.show()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                runOnUiThread {
                    if (progressDialog.isShowing) {
                        progressDialog.dismiss()
                    }
                    
                    val dialogView = layoutInflater.inflate(R.layout.dialog_update_result, null)
                    val tvDialogTitle = dialogView.findViewById<TextView>(R.id.tvTitle)
                    val tvDialogMessage = dialogView.findViewById<TextView>(R.id.tvMessage)
                    val btnConfirm = dialogView.findViewById<LinearLayout>(R.id.btnConfirm)

                    tvDialogTitle.text = "更新失败"
                    tvDialogMessage.text = "发生错误：${e.message}"

                    val dialog = AlertDialog.Builder(this, R.style.CustomAlertDialog)
                        .setView(dialogView)
                        .create()

                    btnConfirm.setOnClickListener { dialog.dismiss() }
                    dialog.show()
                }
            }
        }.start()
    }

    /**
     * Confirmation for the ETF update. The file named in the text is not read or sent by the app;
     * the request body is an empty JSON object.
     */
    private fun updateEtfFromFile() {
        val dialogView = layoutInflater.inflate(R.layout.dialog_confirm, null)
        val dialog = AlertDialog.Builder(this, R.style.CustomAlertDialog)
            .setView(dialogView)
            .create()

        val tvTitle = dialogView.findViewById<TextView>(R.id.tvTitle)
        val tvMessage = dialogView.findViewById<TextView>(R.id.tvMessage)
        val btnCancel = dialogView.findViewById<LinearLayout>(R.id.btnCancel)
        val btnConfirm = dialogView.findViewById<LinearLayout>(R.id.btnConfirm)

        tvTitle.text = "单独更新ETF"
        tvMessage.text = "确定要从本地文件更新ETF数据吗？\n\n数据来源：a_stock_all_codes_filtered.txt"

        btnCancel.setOnClickListener { dialog.dismiss() }
        btnConfirm.setOnClickListener {
            dialog.dismiss()
            doUpdateEtfFromFile()
        }

        dialog.show()
    }

    /**
     * Same blocking pattern as doImportStocks, with the stocks/update-etf endpoint. Its success
     * text reads savedCount, updatedCount, skippedCount and totalCount instead of the stock* keys.
     */
    private fun doUpdateEtfFromFile() {
        // 显示进度对话框
        val progressView = layoutInflater.inflate(R.layout.dialog_progress, null)
        val tvTitle = progressView.findViewById<TextView>(R.id.tvTitle)
        val tvMessage = progressView.findViewById<TextView>(R.id.tvMessage)
        tvTitle.text = "正在更新ETF"
        tvMessage.text = "正在从本地文件更新ETF数据，请稍候..."

        val progressDialog = AlertDialog.Builder(this, R.style.CustomAlertDialog)
            .setView(progressView)
            .setCancelable(false)
            .create()
        progressDialog.show()

        // 在后台线程中执行更新
        Thread {
            try {
                val request = Request.Builder()
                    .url("https://app-server.example/api/admin/stocks/update-etf")
                    .header("Authorization", "Bearer $adminToken")
                    .post(RequestBody.create(
                        "application/json; charset=utf-8".toMediaTypeOrNull(),
                        "{}"
                    ))
                    .build()

                val response = okHttpClient.newCall(request).execute()
                val responseBody = response.body?.string()

                runOnUiThread {
                    if (progressDialog.isShowing) {
                        progressDialog.dismiss()
                    }

                    if (response.isSuccessful && responseBody != null) {
                        val json = JSONObject(responseBody)
                        val success = json.optBoolean("success", false)
                        val message = json.optString("message", "")

                        if (success) {
                            // Every count line is always shown, defaulting to 0. The buildString
                            // version in doAsyncUpdate leaves absent keys out instead.
                            val successMessage = """
                                ETF更新完成！
                                
                                新增：${json.optInt("savedCount", 0)}
                                更新：${json.optInt("updatedCount", 0)}
                                跳过：${json.optInt("skippedCount", 0)}
                                总计：${json.optInt("totalCount", 0)}
                            """.trimIndent()

                            val dialogView = layoutInflater.inflate(R.layout.dialog_update_result, null)
                            val tvDialogTitle = dialogView.findViewById<TextView>(R.id.tvTitle)
                            val tvDialogMessage = dialogView.findViewById<TextView>(R.id.tvMessage)
                            val btnConfirm = dialogView.findViewById<LinearLayout>(R.id.btnConfirm)

                            tvDialogTitle.text = "更新成功"
                            tvDialogMessage.text = successMessage

                            val dialog = AlertDialog.Builder(this, R.style.CustomAlertDialog)
                                .setView(dialogView)
                                .create()

                            btnConfirm.setOnClickListener { dialog.dismiss() }
                            dialog.show()
                        } else {
                            val dialogView = layoutInflater.inflate(R.layout.dialog_update_result, null)
                            val tvDialogTitle = dialogView.findViewById<TextView>(R.id.tvTitle)
                            val tvDialogMessage = dialogView.findViewById<TextView>(R.id.tvMessage)
                            val btnConfirm = dialogView.findViewById<LinearLayout>(R.id.btnConfirm)

                            tvDialogTitle.text = "更新失败"
                            tvDialogMessage.text = message

                            val dialog = AlertDialog.Builder(this, R.style.CustomAlertDialog)
                                .setView(dialogView)
                                .create()

                            btnConfirm.setOnClickListener { dialog.dismiss() }
                            dialog.show()
                        }
                    } else {
                        val dialogView = layoutInflater.inflate(R.layout.dialog_update_result, null)
                        val tvDialogTitle = dialogView.findViewById<TextView>(R.id.tvTitle)
                        val tvDialogMessage = dialogView.findViewById<TextView>(R.id.tvMessage)
                        val btnConfirm = dialogView.findViewById<LinearLayout>(R.id.btnConfirm)

                        tvDialogTitle.text = "更新失败"
                        tvDialogMessage.text = "网络请求失败：${response.code}"

                        val dialog = AlertDialog.Builder(this, R.style.CustomAlertDialog)
                            .setView(dialogView)
                            .create()

                        btnConfirm.setOnClickListener { dialog.dismiss() }
                        dialog.show()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                runOnUiThread {
                    if (progressDialog.isShowing) {
                        progressDialog.dismiss()
                    }
                    
                    val dialogView = layoutInflater.inflate(R.layout.dialog_update_result, null)
                    val tvDialogTitle = dialogView.findViewById<TextView>(R.id.tvTitle)
                    val tvDialogMessage = dialogView.findViewById<TextView>(R.id.tvMessage)
                    val btnConfirm = dialogView.findViewById<LinearLayout>(R.id.btnConfirm)

                    tvDialogTitle.text = "更新失败"
                    tvDialogMessage.text = "发生错误：${e.message}"

                    val dialog = AlertDialog.Builder(this, R.style.CustomAlertDialog)
                        .setView(dialogView)
                        .create()

                    btnConfirm.setOnClickListener { dialog.dismiss() }
                    dialog.show()
                }
            }
        }.start()
    }

    /**
     * Confirmation dialog for doUpdateStocksAndEtfs. Its text says that incremental updates and
     * removal of delisted stocks will run.
     */
    private fun updateStocksAndEtfs() {
        val dialogView = layoutInflater.inflate(R.layout.dialog_confirm, null)
        val dialog = AlertDialog.Builder(this, R.style.CustomAlertDialog)
            .setView(dialogView)
            .create()

        val tvTitle = dialogView.findViewById<TextView>(R.id.tvTitle)
        val tvMessage = dialogView.findViewById<TextView>(R.id.tvMessage)
        val btnCancel = dialogView.findViewById<LinearLayout>(R.id.btnCancel)
        val btnConfirm = dialogView.findViewById<LinearLayout>(R.id.btnConfirm)

        tvTitle.text = "一键更新股票和ETF"
        tvMessage.text = "确定要使用 AkShare 更新股票和ETF数据吗？\n\n将执行增量更新和退市股票删除操作。"

        btnCancel.setOnClickListener { dialog.dismiss() }
        btnConfirm.setOnClickListener {
            dialog.dismiss()
            doUpdateStocksAndEtfs()
        }

        dialog.show()
    }

    /**
     * Blocking POST to stocks/update-all. It differs from the other blocking updates by adding the
     * server message to the success text and the raw body to both failure texts.
     */
    private fun doUpdateStocksAndEtfs() {
        // 显示进度对话框
        val progressView = layoutInflater.inflate(R.layout.dialog_progress, null)
        val tvTitle = progressView.findViewById<TextView>(R.id.tvTitle)
        val tvMessage = progressView.findViewById<TextView>(R.id.tvMessage)
        tvTitle.text = "正在更新"
        tvMessage.text = "正在从 AkShare 更新股票和ETF数据，请稍候..."

        val progressDialog = AlertDialog.Builder(this, R.style.CustomAlertDialog)
            .setView(progressView)
            .setCancelable(false)
            .create()
        progressDialog.show()

        // 在后台线程中执行更新
        Thread {
            try {
                val request = Request.Builder()
                    .url("https://app-server.example/api/admin/stocks/update-all")
                    .header("Authorization", "Bearer $adminToken")
                    .post(RequestBody.create(
                        "application/json; charset=utf-8".toMediaTypeOrNull(),
                        "{}"
                    ))
                    .build()

                val response = okHttpClient.newCall(request).execute()
                val responseBody = response.body?.string()

                runOnUiThread {
                    if (progressDialog.isShowing) {
                        progressDialog.dismiss()
                    }

                    if (response.isSuccessful && responseBody != null) {
                        val json = JSONObject(responseBody)
                        val success = json.optBoolean("success", false)
                        val message = json.optString("message", "")

                        if (success) {
                            // The five counts default to 0 when missing, and the server's
                            // "message" follows after a blank line.
                            val successMessage = """
                                更新完成！
                                
                                新增：${json.optInt("savedCount", 0)}
                                更新：${json.optInt("updatedCount", 0)}
                                删除（退市）：${json.optInt("deletedCount", 0)}
                                跳过：${json.optInt("skippedCount", 0)}
                                总计：${json.optInt("totalCount", 0)}
                                
                                响应信息：$message
                            """.trimIndent()

                            val dialogView = layoutInflater.inflate(R.layout.dialog_update_result, null)
                            val tvDialogTitle = dialogView.findViewById<TextView>(R.id.tvTitle)
                            val tvDialogMessage = dialogView.findViewById<TextView>(R.id.tvMessage)
                            val btnConfirm = dialogView.findViewById<LinearLayout>(R.id.btnConfirm)

                            tvDialogTitle.text = "更新成功"
                            tvDialogMessage.text = successMessage

                            val dialog = AlertDialog.Builder(this, R.style.CustomAlertDialog)
                                .setView(dialogView)
                                .create()

                            btnConfirm.setOnClickListener { dialog.dismiss() }
                            dialog.show()
                        } else {
                            val dialogView = layoutInflater.inflate(R.layout.dialog_update_result, null)
                            val tvDialogTitle = dialogView.findViewById<TextView>(R.id.tvTitle)
                            val tvDialogMessage = dialogView.findViewById<TextView>(R.id.tvMessage)
                            val btnConfirm = dialogView.findViewById<LinearLayout>(R.id.btnConfirm)

                            tvDialogTitle.text = "更新失败"
                            // Both the message and the full raw response body are shown, so the
                            // admin can read fields that are not parsed here.
                            tvDialogMessage.text = "失败原因：$message\n\n响应内容：$responseBody"

                            val dialog = AlertDialog.Builder(this, R.style.CustomAlertDialog)
                                .setView(dialogView)
                                .create()

                            btnConfirm.setOnClickListener { dialog.dismiss() }
                            dialog.show()
                        }
                    } else {
                        // On an HTTP error the body is still read and shown when present. For
                        // example, a 500 with {"error":"x"} shows the code followed by that JSON.
                        val errorMessage = if (responseBody != null) {
                            "响应内容：$responseBody"
                        } else {
                            "无响应内容"
                        }
                        
                        val dialogView = layoutInflater.inflate(R.layout.dialog_update_result, null)
                        val tvDialogTitle = dialogView.findViewById<TextView>(R.id.tvTitle)
                        val tvDialogMessage = dialogView.findViewById<TextView>(R.id.tvMessage)
                        val btnConfirm = dialogView.findViewById<LinearLayout>(R.id.btnConfirm)

                        tvDialogTitle.text = "更新失败"
                        tvDialogMessage.text = "网络请求失败：${response.code}\n\n$errorMessage"

                        val dialog = AlertDialog.Builder(this, R.style.CustomAlertDialog)
                            .setView(dialogView)
                            .create()

                        btnConfirm.setOnClickListener { dialog.dismiss() }
                        dialog.show()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                runOnUiThread {
                    if (progressDialog.isShowing) {
                        progressDialog.dismiss()
                    }
                    
                    val dialogView = layoutInflater.inflate(R.layout.dialog_update_result, null)
                    val tvDialogTitle = dialogView.findViewById<TextView>(R.id.tvTitle)
                    val tvDialogMessage = dialogView.findViewById<TextView>(R.id.tvMessage)
                    val btnConfirm = dialogView.findViewById<LinearLayout>(R.id.btnConfirm)

                    tvDialogTitle.text = "更新失败"
                    tvDialogMessage.text = "发生错误：${e.message}"

                    val dialog = AlertDialog.Builder(this, R.style.CustomAlertDialog)
                        .setView(dialogView)
                        .create()

                    btnConfirm.setOnClickListener { dialog.dismiss() }
                    dialog.show()
                }
            }
        }.start()
    }

    /**
     * Toast.makeText must run on the main thread. Callers on worker threads wrap this call in
     * runOnUiThread.
     */
    private fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Confirmation before logout. Nothing is cleared until the confirm button is tapped.
     */
    private fun showLogoutConfirmDialog() {
        // 使用美化的对话框
        val dialogView = layoutInflater.inflate(R.layout.dialog_logout_confirm, null)
        val dialog = AlertDialog.Builder(this, R.style.CustomAlertDialog)
            .setView(dialogView)
            .create()

        val btnCancel = dialogView.findViewById<LinearLayout>(R.id.btnCancel)
        val btnConfirm = dialogView.findViewById<LinearLayout>(R.id.btnConfirm)

        btnCancel.setOnClickListener { dialog.dismiss() }
        btnConfirm.setOnClickListener {
            dialog.dismiss()
            logout()
        }

        dialog.show()
    }

    /**
     * Tries to end the session on the server, then clears local credentials in finally. An
     * exception or an empty token still clears everything and returns to the login screen.
     */
    private fun logout() {
        // 在后台线程中执行退出登录
        Thread {
            try {
                // 调用服务器退出登录接口
                val sharedPref = getSharedPreferences("admin_prefs", MODE_PRIVATE)
                val token = sharedPref.getString("admin_token", "")
                
                if (!token.isNullOrEmpty()) {
                    val request = Request.Builder()
                        .url("https://app-server.example/api/admin/logout")
                        .header("Authorization", "Bearer $token")
                        .post(RequestBody.create(
                            "application/json; charset=utf-8".toMediaTypeOrNull(),
                            "{}"
                        ))
                        .build()

                    val response = okHttpClient.newCall(request).execute()
                    // The response is closed before its code is logged. The status code stays
                    // available on the Response object after the body is closed.
                    response.close()
                    Log.d("AdminDashboard", "退出登录响应码: ${response.code}")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e("AdminDashboard", "退出登录异常: ${e.message}")
            } finally {
                // 清除本地存储的管理员数据
                getSharedPreferences("admin_prefs", MODE_PRIVATE).edit()
                    .remove("admin_token")
                    .remove("admin_username")
                    .apply()
                
                // 清除SecurePrefs中的用户数据
                val securePrefs = SecurePrefs.getInstance(this)
                // Besides the admin keys, this removes the token, user_id and nickname held in
                // SecurePrefs, plus nickname and user_id in user_prefs, so the app's regular login
                // state is also dropped. apply() changes the in-memory values at once and writes
                // to disk in the background.
                securePrefs.remove("token")
                securePrefs.remove("user_id")
                securePrefs.remove("nickname")
                
                // 清除SharedPreferences中的用户数据
                getSharedPreferences("user_prefs", MODE_PRIVATE).edit()
                    .remove("nickname")
                    .remove("user_id")
                    .apply()
                
                // Navigation happens only after the prefs are cleared, and finish() removes the
                // dashboard from the back stack.
                runOnUiThread {
                    startActivity(Intent(this, AdminLoginActivity::class.java))
                    finish()
                }
            }
        }.start()
    }

    /**
     * 加载版本信息
     */
    private fun loadVersionInfo() {
        // 获取当前版本
        val packageInfo = packageManager.getPackageInfo(packageName, 0)
        // versionName comes from the installed package. After showing it, the server's latest
        // version is fetched through checkVersionUpdate.
        val currentVersion = packageInfo.versionName
        tvCurrentVersion.text = currentVersion
        
        // 获取最新版本信息
        checkVersionUpdate()
    }
    
    /**
     * 检查版本更新
     */
    private fun checkVersionUpdate() {
        // Unauthenticated GET to the version endpoint. It fills both the read-only labels and the
        // edit form from one reply, so saving without edits sends the server's own values back. A
        // non-2xx reply or null body changes nothing and shows no toast.
        Thread {
            try {
                val request = Request.Builder()
                    .url("https://app-server.example/api/v2/version")
                    .build()

                val response = okHttpClient.newCall(request).execute()
                val responseBody = response.body?.string()

                if (response.isSuccessful && responseBody != null) {
                    val json = JSONObject(responseBody)
                    runOnUiThread {
                        // Missing keys fall back to these defaults: "1.0" for the version and an
                        // empty update URL.
                        tvLatestVersion.text = json.optString("version", "1.0")
                        tvUpdateUrl.text = json.optString("updateUrl", "")
                        
                        // 填充版本编辑表单
                        etVersion.setText(json.optString("version", "1.0"))
                        // The form defaults differ from the labels: minSupportedVersion falls back
                        // to "1.0.0" and forceUpdate to false.
                        etMinVersion.setText(json.optString("minSupportedVersion", "1.0.0"))
                        etUpdateUrl.setText(json.optString("updateUrl", ""))
                        swForceUpdate.isChecked = json.optBoolean("forceUpdate", false)
                        etReleaseNotes.setText(json.optString("releaseNotes", ""))
                        
                        // Shown after every successful fetch, including the automatic ones from
                        // onCreate, onResume and a successful save.
                        showToast("版本信息已更新")
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                runOnUiThread {
                    showToast("获取版本信息失败")
                }
            }
        }.start()
    }
    
    /**
     * 保存版本信息
     */
    private fun saveVersionInfo() {
        // The fields are read on the main thread before the worker starts. Text fields are
        // trimmed; the switch is read as is.
        val version = etVersion.text.toString().trim()
        val minVersion = etMinVersion.text.toString().trim()
        val updateUrl = etUpdateUrl.text.toString().trim()
        val forceUpdate = swForceUpdate.isChecked
        val releaseNotes = etReleaseNotes.text.toString().trim()
        
        // Version, minimum version and URL are required. Release notes may be empty. Any missing
        // required field stops the save before a request is sent.
        if (version.isEmpty() || minVersion.isEmpty() || updateUrl.isEmpty()) {
            showToast("请填写完整的版本信息")
            return
        }
        
        Thread {
            try {
                // The keys match those read in checkVersionUpdate, so a saved value comes back
                // into the same field on the next fetch.
                val jsonBody = JSONObject().apply {
                    put("version", version)
                    put("minSupportedVersion", minVersion)
                    put("updateUrl", updateUrl)
                    put("forceUpdate", forceUpdate)
                    put("releaseNotes", releaseNotes)
                }
                
                val request = Request.Builder()
                    .url("https://app-server.example/api/v2/version")
                    .header("Authorization", "Bearer $adminToken")
                    .post(RequestBody.create(
                        "application/json; charset=utf-8".toMediaTypeOrNull(),
                        jsonBody.toString()
                    ))
                    .build()

                val response = okHttpClient.newCall(request).execute()
                response.close()
                
                runOnUiThread {
                    // A 2xx reply triggers a fresh fetch, so the labels show what the server now
                    // returns. Any other code shows the status, for example "…: 403".
                    if (response.isSuccessful) {
                        showToast("版本信息保存成功")
                        // 重新加载版本信息
                        checkVersionUpdate()
                    } else {
                        showToast("保存失败: ${response.code}")
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                runOnUiThread {
                    showToast("保存失败: ${e.message}")
                }
            }
        }.start()
    }
    
    /**
     * Asks the system for one openable text file. The chosen Uri comes back through
     * onActivityResult under PICK_FILE_REQUEST.
     */
    private fun pickFile() {
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = "text/*"
            addCategory(Intent.CATEGORY_OPENABLE)
        }
        startActivityForResult(intent, PICK_FILE_REQUEST)
    }

    /**
     * Reads the whole chosen file into memory and uploads it as a multipart form. The field is
     * "file" and the file name is always forbidden_words.txt, whatever the picked file is called.
     */
    private fun uploadForbiddenWords(fileUri: Uri) {
        Thread {
            try {
                // If the resolver returns null, the !! below throws. The catch block then reports
                // it as an upload failure toast.
                val inputStream = contentResolver.openInputStream(fileUri)
                // use() closes the input stream after readBytes, even when reading throws.
                val requestBody = RequestBody.create(
                    "text/plain".toMediaTypeOrNull(),
                    inputStream!!.use { it.readBytes() }
                )
                
                val multipartBody = MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("file", "forbidden_words.txt", requestBody)
                    .build()
                
                val request = Request.Builder()
                    .url("https://app-server.example/api/admin/forbidden-words")
                    .header("Authorization", "Bearer $adminToken")
                    .post(multipartBody)
                    .build()

                val response = okHttpClient.newCall(request).execute()
                // Only the status code is used, so the body is closed at once without being read.
                response.close()
                
                runOnUiThread {
                    if (response.isSuccessful) {
                        showToast("禁忌词库上传成功")
                    } else {
                        showToast("上传失败: ${response.code}")
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                runOnUiThread {
                    showToast("上传失败: ${e.message}")
                }
            }
        }.start()
    }
    
    /**
     * Opens the list screen; no data is passed in the Intent.
     */
    private fun viewForbiddenWords() {
        startActivity(Intent(this, ForbiddenWordsActivity::class.java))
    }
    
    /**
     * Handles only the file picker result, and only when a file was actually chosen.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker returns a non-OK result or no data, so nothing is uploaded. A result
        // without a Uri is ignored by the let.
        if (requestCode == PICK_FILE_REQUEST && resultCode == RESULT_OK && data != null) {
            val fileUri = data.data
            fileUri?.let {
                uploadForbiddenWords(it)
            }
        }
    }

    /**
     * Runs each time the activity returns to the foreground, including right after the first
     * onCreate. The stats, version fetch and its toast therefore repeat on every return.
     */
    override fun onResume() {
        super.onResume()
        // 重新加载统计数据
        loadStats()
        // 加载版本信息
        loadVersionInfo()
    }
}
