/*
 * Checks a remote JSON endpoint for a newer app version at most once per 24 hours, offers it in a
 * dialog, downloads the package through the system DownloadManager and hands it to the package
 * installer. checkForUpdate or forceCheckForUpdate fetch on a worker thread and pass an UpdateInfo
 * or null to the caller; showUpdateDialog compares versions and, on confirm, calls downloadApk.
 * downloadApk registers downloadReceiver, enqueues the download, shows a progress dialog and
 * starts a one-second poll on the main looper. The completion broadcast calls installApk, which
 * checks package name and signatures before starting the installer. onDestroy unregisters the
 * receiver, stops polling and closes the dialog.
 */
package com.example.stockdanmaku

import android.app.AlertDialog
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import java.io.File

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

class VersionUpdateManager(private val context: Context) {

    private val okHttpClient = OkHttpClient()
    private var downloadManager: DownloadManager? = null
    /**
     * -1 means no download is active; the receiver and the progress poll both compare against this
     * id, so only the most recent enqueue can trigger installation.
     */
    private var downloadId: Long = -1
    private var progressDialog: AlertDialog? = null
    private val handler = Handler(Looper.getMainLooper())
    /** Where each download is saved and installApk reads it back. */
    private val apkFile get() = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "stock_danmaku_update.apk")
    /**
     * Re-posts itself every 1000 ms from the main-thread handler, so progress checks and dialog
     * updates run on the UI thread. The next run is posted before the check, so a check that ends
     * polling removes it.
     */
    private val progressCheckRunnable = object : Runnable {
        override fun run() {
            handler.postDelayed(this, 1000)
            checkDownloadProgress()
        }
    }
    /**
     * Called for every download-complete broadcast while registered; a missing intent or extra
     * gives null or -1, and an id from any other download is ignored.
     */
    private val downloadReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctxt: Context?, intent: Intent?) {
            val id = intent?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
            if (id == downloadId) {
                installApk()
            }
        }
    }

    // 检查是否需要触发版本检测
    fun shouldCheckForUpdate(): Boolean {
        val sharedPrefs = context.getSharedPreferences(
            "update_prefs",
            Context.MODE_PRIVATE
        )
        // A missing key reads as 0, so the first call on a fresh install always returns true.
        val lastCheckTime = sharedPrefs.getLong("last_check_time", 0)
        // The return compares against 24 * 60 * 60 * 1000 = 86,400,000 ms; a last check 23 hours
        // ago gives 82,800,000, so no check yet.
        val now = System.currentTimeMillis()
        // 每天检查一次
        return now - lastCheckTime >= 24 * 60 * 60 * 1000
    }

    // 保存检查时间
    private fun saveCheckTime() {
        val sharedPrefs = context.getSharedPreferences(
            "update_prefs",
            Context.MODE_PRIVATE
        )
        // apply writes asynchronously; performUpdateCheck saves the stamp only after a successful
        // parse, so failed checks leave the daily window open and the next call tries again.
        sharedPrefs.edit().putLong("last_check_time", System.currentTimeMillis()).apply()
    }

    // 检查网络连接
    private fun isNetworkConnected(): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork
        val capabilities = connectivityManager.getNetworkCapabilities(network)
        // Null capabilities (no active network) count as offline, and so does any transport other
        // than Wi-Fi, cellular or Ethernet.
        return capabilities != null && (
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
        )
    }

    // 检查更新
    fun checkForUpdate(callback: (UpdateInfo?) -> Unit) {
        // The daily gate answers null without a toast, the same value a failed or empty check
        // produces.
        if (!shouldCheckForUpdate()) {
            callback(null)
            return
        }
        
        // 检查网络连接
        if (!isNetworkConnected()) {
            Toast.makeText(context, "网络连接不可用，无法检查更新", Toast.LENGTH_SHORT).show()
            callback(null)
            return
        }
        
        performUpdateCheck(callback)
    }

    /**
     * Skips the daily gate but still needs a network; a successful result also restarts the daily
     * window through saveCheckTime.
     */
    fun forceCheckForUpdate(callback: (UpdateInfo?) -> Unit) {
        // 检查网络连接
        if (!isNetworkConnected()) {
            Toast.makeText(context, "网络连接不可用，无法检查更新", Toast.LENGTH_SHORT).show()
            callback(null)
            return
        }
        
        performUpdateCheck(callback)
    }

    /**
     * The callback runs on this worker thread in every path, never on the main thread, so callers
     * must post to the UI thread before touching views; only the toasts are posted to the
     * main-looper handler.
     */
    private fun performUpdateCheck(callback: (UpdateInfo?) -> Unit) {
        val thread = Thread {
            try {
                val request = Request.Builder()
                    .url("https://updates.example/api/v2/version")
                    .build()
                val response = okHttpClient.newCall(request).execute()
                if (response.isSuccessful) {
                    val responseBody = response.body?.string()
                    if (responseBody != null) {
                        // getString and getBoolean throw when version, minSupportedVersion or
                        // forceUpdate is missing, which lands in the catch below with a toast and
                        // null; updateUrl and releaseNotes fall back to empty strings.
                        val jsonObject = JSONObject(responseBody)
                        val updateInfo = UpdateInfo(
                            version = jsonObject.getString("version"),
                            minSupportedVersion = jsonObject.getString("minSupportedVersion"),
                            updateUrl = jsonObject.optString("updateUrl", ""),
                            forceUpdate = jsonObject.getBoolean("forceUpdate"),
                            releaseNotes = jsonObject.optString("releaseNotes", "")
                        )
                        saveCheckTime()
                        callback(updateInfo)
                    } else {
                        callback(null)
                    }
                } else {
                    // The toast is only posted, while callback(null) runs at once, so the caller
                    // can receive null before the toast appears.
                    response.close()
                    // Toast 只能在主线程显示
                    handler.post {
                        Toast.makeText(context, "检查更新失败: ${response.code}", Toast.LENGTH_SHORT).show()
                    }
                    callback(null)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                handler.post {
                    Toast.makeText(context, "检查更新失败: ${e.message}", Toast.LENGTH_SHORT).show()
                }
                callback(null)
            }
        }
        thread.start()
    }

    // 显示更新弹窗
    fun showUpdateDialog(updateInfo: UpdateInfo, onDismiss: () -> Unit) {
        // 检查当前版本是否需要更新
        val currentVersion = context.packageManager.getPackageInfo(context.packageName, 0).versionName!!
        // versionName is forced non-null above. An installed version equal to or newer than the
        // server's ends here, e.g. installed 1.2.10 against server 1.2.9 compares 10 > 9 and
        // returns 1.
        if (compareVersion(currentVersion, updateInfo.version) >= 0) {
            // 当前版本已经是最新，不需要更新
            Toast.makeText(context, "当前已是最新版本", Toast.LENGTH_SHORT).show()
            onDismiss()
            return
        }
        
        // With forceUpdate the dialog is not cancelable and gets no negative button, so pressing
        // update is the only exit; onDismiss runs right after that button even while the download
        // goes on.
        val dialogBuilder = AlertDialog.Builder(context)
            .setTitle("发现新版本 ${updateInfo.version}")
            .setMessage(updateInfo.releaseNotes)
            .setCancelable(!updateInfo.forceUpdate)
            .setPositiveButton("立即更新") { _, _ ->
                if (updateInfo.updateUrl.isNotEmpty()) {
                    downloadApk(updateInfo.updateUrl)
                } else {
                    Toast.makeText(context, "暂无可下载的更新包", Toast.LENGTH_SHORT).show()
                }
                onDismiss()
            }
        if (!updateInfo.forceUpdate) {
            dialogBuilder.setNegativeButton("稍后再说") { _, _ ->
                onDismiss()
            }
        }
        dialogBuilder.show()
    }

    // 下载APK
    private fun downloadApk(url: String) {
        try {
            // The receiver is registered before the download is enqueued, and installApk
            // unregisters it.
            ContextCompat.registerReceiver(
                context,
                downloadReceiver,
                IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
                // The completion broadcast comes from the system's download app, not this one.
                ContextCompat.RECEIVER_EXPORTED
            )
            val request = DownloadManager.Request(Uri.parse(url))
            request.setTitle("下载更新")
            request.setDescription("正在下载新版本...")
            // This file name and directory must match the path installApk reads back. An earlier
            // package there is deleted first, or the download would be saved under another name.
            apkFile.delete()
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, apkFile.name)
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            request.setAllowedOverMetered(true)
            request.setAllowedOverRoaming(true)
            // A null manager makes the ?: below yield -1, and a -1 id returns before the progress
            // dialog or the poll starts.
            downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            downloadId = downloadManager?.enqueue(request) ?: -1
            if (downloadId == -1L) {
                Toast.makeText(context, "下载请求失败", Toast.LENGTH_SHORT).show()
                return
            }
            
            // 显示下载进度弹窗
            showProgressDialog()
            
            // 开始检查下载进度
            handler.post(progressCheckRunnable)
            
            Toast.makeText(context, "开始下载更新", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(context, "下载失败: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    // 显示下载进度弹窗
    private fun showProgressDialog() {
        // The bar and text get the framework ids progress and text1 so checkDownloadProgress can
        // find them through findViewById on the dialog. The dialog is not cancelable; it closes
        // only when polling ends, installApk runs or onDestroy is called.
        val dialogBuilder = AlertDialog.Builder(context)
            .setTitle("下载更新")
            .setCancelable(false)
        
        // 创建进度条
        val progressLayout = LinearLayout(context)
        progressLayout.orientation = LinearLayout.VERTICAL
        progressLayout.setPadding(40, 20, 40, 20)
        
        val progressBar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal)
        progressBar.id = android.R.id.progress
        progressBar.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        progressBar.max = 100
        
        val progressText = TextView(context)
        progressText.id = android.R.id.text1
        progressText.text = "0%"
        progressText.gravity = android.view.Gravity.CENTER
        progressText.setPadding(0, 10, 0, 0)
        
        progressLayout.addView(progressBar)
        progressLayout.addView(progressText)
        
        dialogBuilder.setView(progressLayout)
        progressDialog = dialogBuilder.create()
        progressDialog?.show()
    }

    // 检查下载进度
    private fun checkDownloadProgress() {
        // With no active download the poll ends; run() has already posted the next tick, so
        // removeCallbacks here cancels it.
        if (downloadId == -1L || downloadManager == null) {
            handler.removeCallbacks(progressCheckRunnable)
            progressDialog?.dismiss()
            return
        }
        
        val query = DownloadManager.Query().setFilterById(downloadId)
        // use closes the cursor after each poll. If no row matches, moveToFirst is false, nothing
        // changes and polling continues.
        downloadManager?.query(query)?.use { cursor ->
            if (cursor.moveToFirst()) {
                val statusColumn = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
                val status = cursor.getInt(statusColumn)
                
                when (status) {
                    DownloadManager.STATUS_RUNNING -> {
                        val totalBytesColumn = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
                        val downloadedBytesColumn = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
                        val totalBytes = cursor.getLong(totalBytesColumn)
                        val downloadedBytes = cursor.getLong(downloadedBytesColumn)
                        
                        // The total size stays -1 until known, leaving the bar as it is. With
                        // 3,500,000 of 10,000,000 bytes: 350,000,000 / 10,000,000 = 35%; the
                        // multiply happens in Long before the division.
                        if (totalBytes > 0) {
                            val progress = ((downloadedBytes * 100) / totalBytes).toInt()
                            progressDialog?.let {
                                val progressBar = it.findViewById<ProgressBar>(android.R.id.progress)
                                val progressText = it.findViewById<TextView>(android.R.id.text1)
                                progressBar?.progress = progress
                                progressText?.text = "$progress%"
                            }
                        }
                    }
                    // Installation is not started here; it waits for downloadReceiver.
                    DownloadManager.STATUS_SUCCESSFUL -> {
                        // 下载成功，安装由广播接收器触发
                        handler.removeCallbacks(progressCheckRunnable)
                        progressDialog?.dismiss()
                    }
                    // The dialog closes with no message; the receiver stays registered until a
                    // later broadcast or onDestroy.
                    DownloadManager.STATUS_FAILED -> {
                        // 下载失败
                        handler.removeCallbacks(progressCheckRunnable)
                        progressDialog?.dismiss()
                    }
                    DownloadManager.STATUS_PAUSED -> {
                        // 下载暂停（等待网络或重试），继续轮询
                    }
                    DownloadManager.STATUS_PENDING -> {
                        // 下载等待中，继续轮询
                    }
                }
            }
        }
    }

    // 安装APK
    private fun installApk() {
        // Runs on the main thread from the receiver. The receiver is unregistered before the file
        // checks, so every exit path below leaves it unregistered; if it was already unregistered,
        // the throw lands in the catch with an install-failed toast.
        try {
            // 移除进度检查
            handler.removeCallbacks(progressCheckRunnable)
            progressDialog?.dismiss()
            
            context.unregisterReceiver(downloadReceiver)
            val file = apkFile
            if (!file.exists()) {
                Toast.makeText(context, "安装包不存在", Toast.LENGTH_SHORT).show()
                return
            }
            if (!matchesInstalledSignature(file)) {
                Toast.makeText(context, "安装包校验失败", Toast.LENGTH_SHORT).show()
                return
            }
            val intent = Intent(Intent.ACTION_VIEW)
            // getUriForFile throws if no provider with this authority covers the file's path,
            // which also ends in the catch below.
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
            intent.setDataAndType(uri, "application/vnd.android.package-archive")
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // The read grant lets the installer open the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            context.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(context, "安装失败: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    // 校验安装包的包名和签名与当前应用一致
    @Suppress("DEPRECATION")
    private fun matchesInstalledSignature(file: File): Boolean {
        // Returns false for an unreadable archive, a different package name, or null signatures.
        // Signers are compared as sets, so order doesn't matter, and an empty archive set never
        // matches.
        val pm = context.packageManager
        val archiveInfo = pm.getPackageArchiveInfo(file.path, PackageManager.GET_SIGNATURES) ?: return false
        if (archiveInfo.packageName != context.packageName) return false
        val installedInfo = pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
        val archiveSignatures = archiveInfo.signatures?.toSet() ?: return false
        val installedSignatures = installedInfo.signatures?.toSet() ?: return false
        return archiveSignatures.isNotEmpty() && archiveSignatures == installedSignatures
    }

    // 版本比较
    private fun compareVersion(version1: String, version2: String): Int {
        // Each dot-separated part becomes an int, non-numeric parts become 0 and the shorter list
        // is padded with 0: "1.2" vs "1.2.0" gives 0, "1.10" vs "1.9" gives 1, and "1.2-beta"
        // becomes [1, 0].
        val v1Parts = version1.split(".").map { it.toIntOrNull() ?: 0 }
        val v2Parts = version2.split(".").map { it.toIntOrNull() ?: 0 }
        val maxLength = maxOf(v1Parts.size, v2Parts.size)
        for (i in 0 until maxLength) {
            val v1Part = v1Parts.getOrElse(i) { 0 }
            val v2Part = v2Parts.getOrElse(i) { 0 }
            if (v1Part > v2Part) return 1
            if (v1Part < v2Part) return -1
        }
        return 0
    }

    // 清理资源
    fun onDestroy() {
        // unregisterReceiver throws when the receiver isn't registered, as when no download
        // started or installApk already removed it, so the exception is ignored.
        try {
            context.unregisterReceiver(downloadReceiver)
        } catch (e: Exception) {
            // Receiver not registered
        }
        handler.removeCallbacks(progressCheckRunnable)
        progressDialog?.dismiss()
    }
}
