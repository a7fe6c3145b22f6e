/*
 * Shows the signed-in user's profile screen: nickname, ID, a VIP badge and a locally stored
 * avatar, a server connection indicator, and menus for danmaku speed and colour, updates, logout
 * and account deletion. On create it reads the stored values from SecurePrefs and the user_prefs
 * SharedPreferences and shows them at once. It then refreshes them from the backend and writes the
 * result back to both stores. The indicator is fed by two sources: a receiver for the
 * WEBSOCKET_STATUS broadcast, and a five-second poll of saved flags and a test endpoint. Whichever
 * reports last decides what is shown. Network calls run on Dispatchers.IO inside suspend helpers,
 * while view changes are made on the main thread. Picked avatar images are validated, scaled to at
 * most 2000 pixels per side and saved as one JPEG under filesDir, and saveAvatar does not send
 * them to the backend.
 */
package com.example.stockdanmaku

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

/**
 * onCreate binds views, registers the status receiver and starts polling, and onDestroy
 * unregisters the receiver and releases the version manager. The avatar view, securePrefs,
 * okHttpClient, the preference name and key constants, and several suspend helpers are not
 * private, so code outside the class can reach them.
 */
class ProfileActivity : AppCompatActivity() {
    private lateinit var backButton: LinearLayout
    private lateinit var title: TextView
    /**
     * This view is replaced through setImageBitmap whenever a saved avatar is loaded or a new
     * image is picked.
     */
    lateinit var avatar: ImageView
    private lateinit var nickname: TextView
    private lateinit var vipBadge: TextView
    private lateinit var userId: TextView
    private lateinit var serverStatusLayout: LinearLayout
    private lateinit var serverStatusIndicator: ImageView
    private lateinit var serverStatusText: TextView
    private lateinit var reconnectBtn: TextView
    private lateinit var menuMyFollow: LinearLayout
    private lateinit var menuSettings: LinearLayout
    private lateinit var menuUpdate: LinearLayout
    private lateinit var menuAbout: LinearLayout
    private lateinit var logoutButton: Button
    private lateinit var deleteAccountButton: Button
    
    /**
     * user_prefs holds plain copies of nickname and user_id. SecurePrefs holds the other copies
     * under the same key strings, and reads prefer the SecurePrefs copy.
     */
    val PREFS_NAME = "user_prefs"
    val KEY_NICKNAME = "nickname"
    val KEY_USER_ID = "user_id"
    /**
     * Base for every backend path used here, such as /user/info, /user/logout and /test/chinese,
     * so changing it moves all of them.
     */
    val API_BASE_URL = "https://backend.example/api"
    
    // 禁词检查器
    private lateinit var forbiddenWordsChecker: ForbiddenWordsChecker
    
    // 加密SharedPreferences
    lateinit var securePrefs: SecurePrefs
    
    /**
     * The gallery and camera intents share this code, so onActivityResult tells the two results
     * apart by their shape, not by the code.
     */
    private val PICK_IMAGE_REQUEST = 1
    /**
     * 1 * 1024 * 1024 = 1,048,576 bytes. validateImage rejects picked files larger than this, and
     * its message divides by 1024 * 1024 to show 1MB.
     */
    private val MAX_FILE_SIZE = 1 * 1024 * 1024 // 1MB
    /**
     * Longest allowed side in pixels. scaleBitmapIfNeeded shrinks larger images to fit both limits
     * and keeps the aspect ratio.
     */
    private val MAX_IMAGE_WIDTH = 2000
    private val MAX_IMAGE_HEIGHT = 2000
    private val COMPRESS_QUALITY = 80
    /**
     * Compared with the lowercased text after the last dot in the Uri path. A path with no dot
     * skips this check.
     */
    private val ALLOWED_IMAGE_EXTENSIONS = listOf("jpg", "jpeg", "png", "gif", "webp")
    
    /**
     * One client serves every request on this screen. Connect and read each time out after 10
     * seconds, so a dead server makes a status check or a profile fetch fail after about that long
     * instead of hanging.
     */
    val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    // 版本更新管理器
    private lateinit var versionUpdateManager: VersionUpdateManager

    /**
     * Order matters here. SecurePrefs must exist before loadUserInfo and the poll read it, and the
     * views must be bound before anything updates them. The receiver is registered before
     * queryWebSocketStatus sends its query, so a reply broadcast can already be received.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)

        // 初始化加密SharedPreferences
        securePrefs = SecurePrefs.getInstance(this)
        
        // 初始化禁词检查器
        forbiddenWordsChecker = ForbiddenWordsChecker(this)
        
        // 初始化版本更新管理器
        versionUpdateManager = VersionUpdateManager(this)

        backButton = findViewById(R.id.back_button)
        title = findViewById(R.id.title)
        avatar = findViewById(R.id.avatar)
        nickname = findViewById(R.id.nickname)
        vipBadge = findViewById(R.id.vip_badge)
        userId = findViewById(R.id.user_id)
        serverStatusLayout = findViewById(R.id.server_status_layout)
        serverStatusIndicator = findViewById(R.id.server_status_indicator)
        serverStatusText = findViewById(R.id.server_status_text)
        reconnectBtn = findViewById(R.id.reconnect_btn)
        menuMyFollow = findViewById(R.id.menu_my_follow)
        menuSettings = findViewById(R.id.menu_settings)
        menuUpdate = findViewById(R.id.menu_update)
        menuAbout = findViewById(R.id.menu_about)
        logoutButton = findViewById(R.id.logout_button)
        deleteAccountButton = findViewById(R.id.delete_account_button)

        // 注册 WebSocket 状态接收器
        webSocketStatusReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // A null intent or a missing extra reads as false, so an incomplete broadcast
                // shows the server as not connected.
                val isConnected = intent?.getBooleanExtra("is_connected", false) ?: false
                val isAuthenticated = intent?.getBooleanExtra("is_authenticated", false) ?: false
                Log.d("ProfileActivity", "收到WebSocket状态: connected=$isConnected, authenticated=$isAuthenticated")
                hasWebSocketStatus = true // 标记已收到 WebSocket 状态
                // The indicator shows connected only when both flags are true. A socket that is
                // connected but not authenticated shows as not connected.
                updateServerStatusUI(isConnected && isAuthenticated)
            }
        }
        val filter = IntentFilter("com.example.stockdanmaku.WEBSOCKET_STATUS")
        // From API 33 a runtime receiver must declare its export state. RECEIVER_NOT_EXPORTED
        // keeps broadcasts from other apps out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(webSocketStatusReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            registerReceiver(webSocketStatusReceiver, filter)
        }

        // 首先尝试从 SharedPreferences 加载服务器状态
        // 不要默认为未连接，因为服务可能已经在运行
        startServerStatusCheck()
        
        // 加载用户信息
        loadUserInfo()
        
        // 立即通过广播查询 DanmakuServiceV2 的状态
        queryWebSocketStatus()

        backButton.setOnClickListener { finish() }

        // Tapping the avatar or the nickname opens its edit dialog. Both dialogs first check that
        // the activity is still alive.
        avatar.setOnClickListener { showAvatarEditDialog() }
        nickname.setOnClickListener { showNicknameEditDialog() }

        reconnectBtn.setOnClickListener {
            // 重新连接弹幕服务
            Log.d("ProfileActivity", "点击重连按钮")
            // The service receives this intent with action RECONNECT. startForegroundService
            // starts the service if needed and delivers the intent in both cases.
            val intent = Intent(this, DanmakuServiceV2::class.java).apply {
                action = "RECONNECT"
            }
            startForegroundService(intent)
            Toast.makeText(this, "正在重新连接弹幕服务...", Toast.LENGTH_SHORT).show()
        }

        menuMyFollow.setOnClickListener {
            // Stops DanmakuServiceV2 outright. The indicator then follows the saved flags or the
            // test endpoint at the next poll.
            stopService(Intent(this, DanmakuServiceV2::class.java))
            Toast.makeText(this, "弹幕已退出", Toast.LENGTH_SHORT).show()
        }

        menuSettings.setOnClickListener {
            showSettingsSubMenu()
        }

        // forceCheckForUpdate reports through a callback, and null means no newer version. Both
        // branches move to the UI thread because this code does not fix which thread runs the
        // callback.
        menuUpdate.setOnClickListener {
            // 手动检查更新
            versionUpdateManager.forceCheckForUpdate { updateInfo ->
                if (updateInfo != null) {
                    runOnUiThread {
                        versionUpdateManager.showUpdateDialog(updateInfo) {
                            // 更新按钮点击回调，这里不需要额外操作
                        }
                    }
                } else {
                    runOnUiThread {
                        Toast.makeText(this, "当前已是最新版本", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }

        // The about page opens in WebViewActivity, with type set to about as its only extra.
        menuAbout.setOnClickListener {
            val intent = Intent(this, WebViewActivity::class.java).apply {
                putExtra("type", "about")
            }
            startActivity(intent)
        }

        // The logout flow runs in GlobalScope on the main thread, so it is not tied to this
        // activity's lifecycle and keeps going if the activity finishes during it.
        logoutButton.setOnClickListener {
            GlobalScope.launch(Dispatchers.Main) {
                LogoutCoroutine(this@ProfileActivity).invoke()
            }
        }

        deleteAccountButton.setOnClickListener {
            // Deletion needs an explicit confirm. Only the positive button starts
            // DeleteAccountCoroutine, and cancel just dismisses.
            safeShowDialog { builder ->
                builder.setTitle("注销账号")
                builder.setMessage("确定要注销账号吗？此操作不可恢复。")
                builder.setPositiveButton("确定") { _, _ ->
                    GlobalScope.launch(Dispatchers.Main) {
                        DeleteAccountCoroutine(this@ProfileActivity).invoke()
                    }
                }
                builder.setNegativeButton("取消") { dialog, _ ->
                    dialog.dismiss()
                }
            }
        }
    }

    /**
     * Shows cached profile values at once, then refreshes them from the backend. Each field takes
     * the first non-empty value from SecurePrefs, then user_prefs, then a placeholder. For
     * example, a null secure nickname with a plain nickname of Tom gives Tom. When the backend
     * returns a result, it overwrites the view and both stores.
     */
    private fun loadUserInfo() {
        // 首先尝试从加密 SharedPreferences 加载
        var savedNickname = securePrefs.decodeString("nickname")
        val savedUserId = securePrefs.decodeString("user_id")
        Log.d("ProfileActivity", "SecurePrefs 中获取 - nickname: $savedNickname, user_id: $savedUserId")
        
        // 尝试从 SharedPreferences 加载
        val sharedPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        // With an empty default, getString returns an empty string for a missing key, and
        // isNullOrEmpty below treats missing and empty the same way.
        val localNickname = sharedPrefs.getString(KEY_NICKNAME, "")
        val localUserId = sharedPrefs.getString(KEY_USER_ID, "")
        Log.d("ProfileActivity", "SharedPreferences 中获取 - nickname: $localNickname, user_id: $localUserId")
        
        val finalNickname = when {
            !savedNickname.isNullOrEmpty() -> savedNickname
            !localNickname.isNullOrEmpty() -> localNickname
            else -> "用户昵称"
        }
        
        // 优先使用安全存储中的 userId，如果为空则使用本地存储的，最后使用默认值
        val finalUserId = when {
            !savedUserId.isNullOrEmpty() -> savedUserId
            !localUserId.isNullOrEmpty() -> localUserId
            else -> "123456"
        }
        
        // 先设置初始值，确保界面有显示内容
        nickname.text = finalNickname
        // The label gets the ID: prefix here and again after the refresh, so both displays have
        // the same form.
        userId.text = "ID: $finalUserId"
        
        // 尝试加载本地头像文件
        val localAvatarBitmap = loadAvatarFromLocalFile()
        // A null bitmap leaves the layout's default image. It comes from no saved path, a missing
        // file or a file that cannot be decoded.
        if (localAvatarBitmap != null) {
            avatar.setImageBitmap(localAvatarBitmap)
            Log.d("ProfileActivity", "从本地文件加载头像成功")
        } else {
            Log.d("ProfileActivity", "本地没有头像文件，显示默认头像")
        }
        
        Log.d("ProfileActivity", "初始显示 - 昵称：$finalNickname, 用户 ID: ID: $finalUserId")
        
        // 尝试从后端获取最新数据
        GlobalScope.launch(Dispatchers.Main) {
            // The coroutine is launched on the main thread, so the view updates below need no
            // thread switch, while getUserInfoFromBackend moves the request itself onto IO. A null
            // result leaves the cached display untouched. It comes from a failed request, an error
            // status or an empty body.
            try {
                val userInfo = getUserInfoFromBackend()
                if (userInfo != null) {
                    Log.d("ProfileActivity", "后端返回用户信息：$userInfo")
                    
                    // 更新界面显示
                    val nickname = userInfo["nickname"] as? String ?: finalNickname
                    this@ProfileActivity.nickname.text = nickname
                    
                    // A missing vip field maps to false upstream, which hides the badge with GONE
                    // so it takes no space in the layout.
                    val isVip = userInfo["vip"] as? Boolean ?: false
                    vipBadge.visibility = if (isVip) View.VISIBLE else View.GONE
                    
                    val phone = userInfo["phone"] as? String ?: ""
                    val id = userInfo["id"] as? String ?: ""
                    // 优先使用 phone，如果 phone 为空则使用 id，如果 id 也为空则使用安全存储中的 userId，最后使用默认值
                    val finalIdValue = when {
                        // The phone number is preferred over the id. Without either, the id
                        // already shown (stored, or the placeholder) stays.
                        phone.isNotEmpty() -> phone
                        id.isNotEmpty() -> id
                        else -> finalUserId
                    }
                    val idText = "ID: $finalIdValue"
                    // Worked case: an empty phone and an id of 42 give ID: 42. When both are
                    // empty, the value shown before the refresh is kept.
                    userId.text = idText
                    
                    // 保存到本地
                    saveUserInfo(finalIdValue, nickname)
                    
                    // 同时保存到 SecurePrefs
                    securePrefs.encode("nickname", nickname)
                    // The stored id may be the phone number, because finalIdValue prefers the
                    // phone. The next launch then shows that number from the cache.
                    securePrefs.encode("user_id", finalIdValue)
                    
                    // 不从服务器返回的avatar URL下载头像，只使用本地文件
                    // 头像只保存在本地，不从服务器同步
                    Log.d("ProfileActivity", "头像仅保存在本地，不从服务器同步")
                    
                    Log.d("ProfileActivity", "更新后显示 - 昵称：$nickname, 用户 ID: $idText")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // Reached only for errors outside getUserInfoFromBackend, which catches its own.
                // The values set before the launch stay on screen.
                Log.e("ProfileActivity", "Failed to load user info: ${e.message}")
                // 后端请求失败，使用本地数据（已经在前面设置了）
                Log.w("ProfileActivity", "使用本地缓存数据，后端数据不可用")
            }
        }
    }
    
    private fun loadAvatarFromUrl(avatarUrl: String) {
        GlobalScope.launch(Dispatchers.IO) {
            try {
                val request = Request.Builder().url(avatarUrl).build()
                val bitmap = okHttpClient.newCall(request).execute().use { response ->
                    response.body?.byteStream()?.let { BitmapFactory.decodeStream(it) }
                }
                if (bitmap != null) {
                    withContext(Dispatchers.Main) {
                        avatar.setImageBitmap(bitmap)
                        Log.d("ProfileActivity", "后端头像加载成功并更新UI")
                    }
                } else {
                    Log.w("ProfileActivity", "后端头像加载失败，保持使用本地头像")
                }
            } catch (e: Exception) {
                Log.e("ProfileActivity", "加载后端头像失败: ${e.message}")
            }
        }
    }

    /**
     * Fetches /user/info with the saved token in a Bearer header and maps the JSON to plain
     * values. Every key has a default, so a field missing from the reply reads as an empty string
     * or false. Returns null when the status is not 2xx, the body is empty, or the request or the
     * JSON parse throws.
     */
    private suspend fun getUserInfoFromBackend(): Map<String, Any>? = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url("$API_BASE_URL/user/info")
                .header("Authorization", "Bearer ${securePrefs.decodeString("token")}")
                .build()
                
            val response = okHttpClient.newCall(request).execute()
            // string() reads the whole body. A null body becomes an empty string and so leads to a
            // null result below.
            val responseBody = response.body?.string() ?: ""
            
            // Both a 2xx status and a non-empty body are needed. Otherwise the caller keeps its
            // cached values.
            if (response.isSuccessful && responseBody.isNotEmpty()) {
                val json = JSONObject(responseBody)
                // The nickname falls back in steps: the server's value if non-empty, else the
                // user_prefs nickname, whose default is the SecurePrefs nickname and then the
                // SecurePrefs user_id, else the placeholder. With no server nickname, no plain
                // copy, no secure nickname and a secure user_id of 7, the map holds 7.
                mapOf(
                    "id" to json.optString("id", ""),
                    "nickname" to (json.optString("nickname", "").takeIf { it.isNotEmpty() } 
                        ?: getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getString(
                            KEY_NICKNAME,
                            securePrefs.decodeString("nickname") ?: securePrefs.decodeString("user_id")
                        )
                        ?: "用户昵称"),
                    "phone" to json.optString("phone", ""),
                    "avatar" to json.optString("avatar", ""),
                    "vip" to json.optBoolean("vip", false)
                )
            } else {
                null
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e("ProfileActivity", "Error fetching user info: ${e.message}")
            null
        }
    }

    /**
     * Writes the plain copies. apply updates memory now and writes to disk in the background, so a
     * read right after sees the new values.
     */
    private fun saveUserInfo(id: String, nickname: String) {
        Log.d("ProfileActivity", "saveUserInfo - userId: $id, nickname: $nickname")
        val sharedPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        sharedPrefs.edit().apply {
            putString(KEY_USER_ID, id)
            putString(KEY_NICKNAME, nickname)
            apply()
        }
    }

    /**
     * The isFinishing and isDestroyed check keeps the dialog from attaching to a dead window. Any
     * inflation or show error is logged and dropped.
     */
    private fun showAvatarEditDialog() {
        if (!isFinishing && !isDestroyed) {
            try {
                val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_avatar_edit, null)
                val builder = AlertDialog.Builder(this, R.style.CustomAlertDialog)
                builder.setView(dialogView)
                val dialog = builder.create()
                
                // Each choice launches its picker and then dismisses the dialog. The picked image
                // comes back later through onActivityResult.
                dialogView.findViewById<LinearLayout>(R.id.btn_gallery).setOnClickListener {
                    openGallery()
                    dialog.dismiss()
                }
                
                dialogView.findViewById<LinearLayout>(R.id.btn_camera).setOnClickListener {
                    openCamera()
                    dialog.dismiss()
                }
                
                dialogView.findViewById<Button>(R.id.btn_cancel).setOnClickListener {
                    dialog.dismiss()
                }
                
                dialog.show()
            } catch (e: Exception) {
                Log.e("ProfileActivity", "显示头像编辑对话框失败", e)
            }
        }
    }

    private fun openGallery() {
        // ACTION_PICK on the external images collection lets the user choose a gallery image. The
        // result carries a content Uri in data.data.
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        startActivityForResult(intent, PICK_IMAGE_REQUEST)
    }

    private fun openCamera() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // Same request code as the gallery, so both results land in one branch of
        // onActivityResult.
        startActivityForResult(intent, PICK_IMAGE_REQUEST)
    }
    
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        
        // Gallery and camera share one request code. The gallery hands back a Uri in data.data;
        // the camera, started without EXTRA_OUTPUT, hands back a thumbnail in the "data" extra.
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK && data != null) {
            try {
                // With no Uri, the run block handles the camera case and returns from
                // onActivityResult itself. A missing or non-Bitmap extra returns with no change.
                val imageUri = data.data ?: run {
                    val photo = data.extras?.get("data") as? Bitmap ?: return
                    val scaledPhoto = scaleBitmapIfNeeded(photo)
                    avatar.setImageBitmap(scaledPhoto)
                    saveAvatar(scaledPhoto)
                    return
                }
                
                // 验证图片
                val validationResult = validateImage(imageUri)
                // A rejected image stops here with the validator's message, before any full
                // decode.
                if (!validationResult.isValid) {
                    safeShowToast(validationResult.errorMessage ?: "图片验证失败")
                    return
                }
                
                // Decodes the whole image at full size and scales only afterwards, so memory use
                // follows the source resolution.
                val bitmap = MediaStore.Images.Media.getBitmap(contentResolver, imageUri)
                
                val scaledBitmap = scaleBitmapIfNeeded(bitmap)
                // The view is set before the save. If saving throws, the new image still shows
                // while the catch reports the error, and the stored path is left as it was.
                avatar.setImageBitmap(scaledBitmap)
                saveAvatar(scaledBitmap)
            } catch (e: Exception) {
                e.printStackTrace()
                // Any failure ends as a toast with the exception message, including one rethrown
                // by saveAvatarToLocalFile.
                safeShowToast("选择图片失败：${e.message}")
            }
        }
    }

    /**
     * Stores the avatar on this device only. The JPEG goes to the fixed file and its absolute path
     * goes to SecurePrefs, where loadAvatarFromLocalFile reads it on the next launch. If the write
     * throws, the path is not stored and the exception reaches the caller.
     */
    private fun saveAvatar(bitmap: Bitmap) {
        // 头像仅保存在本地，不上传至后端
        val localFile = saveAvatarToLocalFile(bitmap)
        
        // 保存本地头像路径到 SecurePrefs
        securePrefs.encode("local_avatar_path", localFile.absolutePath)
        
        // 显示成功消息
        runOnUiThread {
            Toast.makeText(this, "头像已保存到本地（仅本地保存，不上传服务器）", Toast.LENGTH_LONG).show()
        }
        
        Log.d("ProfileActivity", "头像已保存到本地: ${localFile.absolutePath}")
    }

    private suspend fun uploadAvatarToBackend(bitmap: Bitmap): Boolean = withContext(Dispatchers.IO) {
        try {
            // 定义API端点
            val url = "$API_BASE_URL/user/avatar"
            
            // 首先将头像保存到本地文件
            val avatarFile = saveAvatarToLocalFile(bitmap)
            Log.d("ProfileActivity", "头像已保存到本地文件: $avatarFile")
            
            // 保存本地头像路径到 SecurePrefs
            securePrefs.encode("local_avatar_path", avatarFile.absolutePath)
            Log.d("ProfileActivity", "本地头像路径已保存: ${avatarFile.absolutePath}")
            
            // 将Bitmap压缩为JPEG，使用固定质量
            val stream = java.io.ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, COMPRESS_QUALITY, stream)
            
            // 检查压缩后的文件大小
            val compressedBytes = stream.toByteArray()
            if (compressedBytes.size > MAX_FILE_SIZE) {
                Log.w("ProfileActivity", "压缩后的图片仍然过大: ${compressedBytes.size} 字节")
                
                // 如果还是太大，进一步压缩
                val furtherCompressedStream = java.io.ByteArrayOutputStream()
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, furtherCompressedStream)
                val finalContent = furtherCompressedStream.toByteArray()
                
                if (finalContent.size > MAX_FILE_SIZE) {
                    Log.e("ProfileActivity", "压缩后的图片仍然超过最大限制")
                    return@withContext false
                }
                
                // 创建multipart请求
                val requestBody = MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart(
                        "avatar",
                        "avatar.jpg",
                        okhttp3.RequestBody.create("image/jpeg".toMediaTypeOrNull(), finalContent)
                    )
                    .build()
                    
                // 构建请求
                val request = Request.Builder()
                    .url(url)
                    .header("Authorization", "Bearer ${securePrefs.decodeString("token")}")
                    .post(requestBody)
                    .build()
                    
                // 发送请求
                val response = okHttpClient.newCall(request).execute()
                
                // 调试日志：检查上传是否成功
                Log.d("ProfileActivity", "头像上传完成，原始大小: ${bitmap.byteCount} 字节，压缩后: ${finalContent.size} 字节")
                
                if (response.isSuccessful) {
                    val responseBody = response.body?.string()
                    if (!responseBody.isNullOrEmpty()) {
                        try {
                            val jsonResponse = JSONObject(responseBody)
                            val avatarUrl = jsonResponse.optString("avatar", "")
                            if (avatarUrl.isNotEmpty()) {
                                // 将头像URL保存到SecurePrefs
                                securePrefs.encode("avatar", avatarUrl)
                                Log.d("ProfileActivity", "头像URL已保存: $avatarUrl")
                            }
                        } catch (e: Exception) {
                            Log.w("ProfileActivity", "解析头像响应失败: ${e.message}")
                        }
                    }
                }
                response.isSuccessful
            } else {
                // 创建multipart请求
                val requestBody = MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart(
                        "avatar",
                        "avatar.jpg",
                        okhttp3.RequestBody.create("image/jpeg".toMediaTypeOrNull(), compressedBytes)
                    )
                    .build()
                    
                // 构建请求
                val request = Request.Builder()
                    .url(url)
                    .header("Authorization", "Bearer ${securePrefs.decodeString("token")}")
                    .post(requestBody)
                    .build()
                    
                // 发送请求
                val response = okHttpClient.newCall(request).execute()
                
                // 调试日志：检查上传是否成功
                Log.d("ProfileActivity", "头像上传完成，原始大小: ${bitmap.byteCount} 字节，压缩后: ${stream.toByteArray().size} 字节")
                
                if (response.isSuccessful) {
                    val responseBody = response.body?.string()
                    if (!responseBody.isNullOrEmpty()) {
                        try {
                            val jsonResponse = JSONObject(responseBody)
                            val avatarUrl = jsonResponse.optString("avatar", "")
                            if (avatarUrl.isNotEmpty()) {
                                // 将头像URL保存到SecurePrefs
                                securePrefs.encode("avatar", avatarUrl)
                                Log.d("ProfileActivity", "头像URL已保存: $avatarUrl")
                            }
                        } catch (e: Exception) {
                            Log.w("ProfileActivity", "解析头像响应失败: ${e.message}")
                        }
                    }
                }
                response.isSuccessful
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e("ProfileActivity", "Error uploading avatar: ${e.message}")
            false
        }
    }
    
    // 保存头像到本地文件
    fun saveAvatarToLocalFile(bitmap: Bitmap): java.io.File {
        // 创建头像存储目录
        val avatarDir = java.io.File(filesDir, "avatars")
        // mkdirs creates filesDir/avatars, and any missing parents, on first use.
        if (!avatarDir.exists()) {
            avatarDir.mkdirs()
        }
        
        // 创建头像文件
        val avatarFile = java.io.File(avatarDir, "user_avatar.jpg")
        
        // 将Bitmap保存到文件
        var fos: java.io.FileOutputStream? = null
        try {
            // Every save overwrites the same user_avatar.jpg, so only one avatar is kept.
            fos = java.io.FileOutputStream(avatarFile)
            // JPEG at quality 90. compress returns false instead of throwing when it cannot
            // encode, so that case is turned into an IOException.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos)) throw java.io.IOException("头像写入失败")
            fos.flush()
        } catch (e: Exception) {
            Log.e("ProfileActivity", "保存头像到本地失败: ${e.message}")
            // Rethrown, so callers report the failure instead of storing the path of a missing
            // or partial file.
            throw e
        } finally {
            // close runs on both paths. fos is null only when opening the stream threw.
            fos?.close()
        }
        
        // Reached only after the write succeeded and the stream was closed.
        return avatarFile
    }
    
    // 从本地文件加载头像
    private fun loadAvatarFromLocalFile(): Bitmap? {
        // The path comes from SecurePrefs and is set by saveAvatar. An empty path, or a path whose
        // file no longer exists, yields null.
        val localAvatarPath = securePrefs.decodeString("local_avatar_path")
        if (!localAvatarPath.isNullOrEmpty()) {
            val avatarFile = java.io.File(localAvatarPath)
            if (avatarFile.exists()) {
                try {
                    Log.d("ProfileActivity", "从本地加载头像: $localAvatarPath")
                    // decodeFile returns null for a file it cannot decode, which the caller treats
                    // as no avatar.
                    return BitmapFactory.decodeFile(localAvatarPath)
                } catch (e: Exception) {
                    Log.e("ProfileActivity", "加载本地头像失败: ${e.message}")
                }
            }
        }
        return null
    }

    // 执行后端退出登录请求
    suspend fun logoutUser(): Boolean = withContext(Dispatchers.IO) {
        // Posts an empty JSON object to /user/logout with the token. The result is true only for a
        // 2xx status; any other status or a network error gives false.
        try {
            val url = "$API_BASE_URL/user/logout"
            val token = securePrefs.decodeString("token")
            
            if (!token.isNullOrEmpty()) {
                val request = Request.Builder()
                    .url(url)
                    .header("Authorization", "Bearer $token")
                    .post(okhttp3.RequestBody.create("application/json; charset=utf-8".toMediaTypeOrNull(), "{}"))
                    .build()
                    
                val response = okHttpClient.newCall(request).execute()
                // The body is closed at once. code and isSuccessful come from the status line and
                // can still be read after close.
                response.close()
                if (response.isSuccessful) {
                    Log.d("ProfileActivity", "后端退出登录成功")
                } else {
                    Log.w("ProfileActivity", "后端退出登录失败，响应码: ${response.code}")
                }
                response.isSuccessful
            } else {
                true // 如果没有token，直接返回成功
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e("ProfileActivity", "Error logging out: ${e.message}")
            false
        }
    }

    // 清除本地状态并退出应用
    fun clearLocalStateAndExit() {
        // 清除安全存储
        securePrefs.remove("token")
        // Removes token, user_id and nickname. local_avatar_path, the avatar file and the
        // danmaku_settings values are left in place.
        securePrefs.remove("user_id")
        securePrefs.remove("nickname")
        
        // 清除普通存储
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit()
            .remove(KEY_NICKNAME)
            .remove(KEY_USER_ID)
            .apply()

        stopService(Intent(this, DanmakuServiceV2::class.java))
        
        safeShowToast("退出登录")

        // Runs after the service stops and the toast is queued. finishAffinity finishes this
        // activity and the ones below it in the task that share its affinity.
        finishAffinity()
    }
    
    // 安全显示对话框的辅助方法
    private fun safeShowDialog(dialogBuilder: (AlertDialog.Builder) -> Unit) {
        // Shared guard for confirm-style dialogs. The caller fills the builder, and nothing is
        // shown once the activity is finishing or destroyed, because showing a dialog on a dead
        // window throws.
        if (!isFinishing && !isDestroyed) {
            try {
                val builder = AlertDialog.Builder(this, R.style.CustomAlertDialog)
                dialogBuilder(builder)
                builder.show()
            } catch (e: Exception) {
                Log.e("ProfileActivity", "显示对话框失败", e)
            }
        } else {
            Log.w("ProfileActivity", "Activity 已销毁，跳过显示对话框")
        }
    }
    
    // 安全显示 Toast 的辅助方法
    private fun safeShowToast(message: String, duration: Int = Toast.LENGTH_SHORT) {
        // Same guard for toasts. The logout path calls this just before finishAffinity, while the
        // activity is not yet finishing, so its toast still shows.
        if (!isFinishing && !isDestroyed) {
            try {
                Toast.makeText(this, message, duration).show()
            } catch (e: Exception) {
                Log.e("ProfileActivity", "显示 Toast 失败", e)
            }
        } else {
            Log.w("ProfileActivity", "Activity 已销毁，跳过显示 Toast")
        }
    }

    // 显示强制退出对话框
    fun showForceLogoutDialog() {
        // Uses the framework android.app.AlertDialog rather than the AppCompat one used elsewhere,
        // with the same style. Cancel only dismisses; confirm dismisses and then clears local
        // state and exits.
        val dialogView = layoutInflater.inflate(R.layout.dialog_force_logout, null)
        
        val builder = android.app.AlertDialog.Builder(
            this, 
            R.style.CustomAlertDialog
        )
        builder.setView(dialogView)
        val dialog = builder.create()
        
        dialogView.findViewById<LinearLayout>(R.id.btnCancel).setOnClickListener {
            dialog.dismiss()
        }
        
        dialogView.findViewById<LinearLayout>(R.id.btnConfirm).setOnClickListener {
            dialog.dismiss()
            clearLocalStateAndExit()
        }
        
        dialog.show()
    }

    /**
     * Posts an empty JSON object to /user/delete with the token. use closes the response, and only
     * a 2xx status gives true. Network or request-building errors give false.
     */
    suspend fun deleteAccount(): Boolean = withContext(Dispatchers.IO) {
        try {
            val url = "$API_BASE_URL/user/delete"
            val token = securePrefs.decodeString("token")
            val request = Request.Builder()
                .url(url)
                .header("Authorization", "Bearer $token")
                .post(okhttp3.RequestBody.create("application/json; charset=utf-8".toMediaTypeOrNull(), "{}"))
                .build()
                
            okHttpClient.newCall(request).execute().use { it.isSuccessful }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e("ProfileActivity", "Error deleting account: ${e.message}")
            false
        }
    }

    private fun showNicknameEditDialog() {
        // The text field starts with the current nickname. The positive button validates the
        // trimmed text. An invalid entry shows a toast and the dialog still closes, so the user
        // has to reopen it to try again.
        if (!isFinishing && !isDestroyed) {
            try {
                val builder = AlertDialog.Builder(this, R.style.CustomAlertDialog)
                builder.setTitle("修改昵称")

                val input = EditText(this)
                // Copies the text on screen, which is the placeholder when no nickname is stored.
                input.setText(nickname.text)
                input.hint = "请输入新昵称（不超过 8 个汉字）"
                input.maxLines = 1
                input.setTextColor(resources.getColor(R.color.text_primary))
                input.setHintTextColor(resources.getColor(R.color.text_hint))
                input.setBackgroundColor(resources.getColor(R.color.input_background))
                // Padding is given in raw pixels, 48 on each side, so it looks smaller on denser
                // screens.
                input.setPadding(48, 48, 48, 48)
                builder.setView(input)

                builder.setPositiveButton("确定") { dialog, _ ->
                    val newNickname = input.text.toString().trim()
                    if (validateNickname(newNickname)) {
                        updateNickname(newNickname)
                    }
                }

                builder.setNegativeButton("取消") { dialog, _ ->
                    dialog.cancel()
                }

                builder.show()
            } catch (e: Exception) {
                Log.e("ProfileActivity", "显示修改昵称对话框失败", e)
            }
        }
    }

    private fun updateNickname(newNickname: String) {
        // The screen and both local copies change first, and success is shown at once. The backend
        // call follows in the background and its Boolean result is not used, so the new nickname
        // stays locally whatever the server answers.
        nickname.text = newNickname

        // loadUserInfo reads the SecurePrefs copy first, so both copies are written.
        saveNickname(newNickname)
        securePrefs.encode("nickname", newNickname)

        safeShowToast("昵称修改成功")

        // Runs in GlobalScope on IO, so the request continues after the activity closes. Failures
        // are only logged.
        GlobalScope.launch(Dispatchers.IO) {
            try {
                updateNicknameInBackend(newNickname)
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e("ProfileActivity", "Error updating nickname in backend: ${e.message}")
            }
        }
    }

    private suspend fun updateNicknameInBackend(nickname: String): Boolean = withContext(Dispatchers.IO) {
        // JSONObject builds the body, so quotes and other special characters in the nickname are
        // escaped. The result is true only for a 2xx status, and use closes the response.
        try {
            // 定义API端点
            val url = "$API_BASE_URL/user/nickname"
            
            // 构建请求体
            val json = JSONObject().put("nickname", nickname).toString()
            
            // 构建请求
            val request = Request.Builder()
                .url(url)
                .header("Authorization", "Bearer ${securePrefs.decodeString("token")}")
                .post(okhttp3.RequestBody.create("application/json; charset=utf-8".toMediaTypeOrNull(), json))
                .build()
                
            // 发送请求
            okHttpClient.newCall(request).execute().use { it.isSuccessful }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e("ProfileActivity", "Error updating nickname: ${e.message}")
            false
        }
    }

    /**
     * Writes only the plain copy. updateNickname writes the SecurePrefs copy itself.
     */
    private fun saveNickname(nickname: String) {
        val sharedPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        sharedPrefs.edit().apply {
            putString(KEY_NICKNAME, nickname)
            apply()
        }
    }

    /**
     * Checks run in order: empty, longer than 8, then forbidden words, each with its own toast.
     * length counts UTF-16 units, so 8 Chinese characters or 8 Latin letters pass, 9 of either
     * fail, and an emoji counts as 2.
     */
    private fun validateNickname(nickname: String): Boolean {
        if (nickname.isEmpty()) {
            Toast.makeText(this, "昵称不能为空", Toast.LENGTH_SHORT).show()
            return false
        }

        if (nickname.length > 8) {
            Toast.makeText(this, "昵称不能超过 8 个汉字", Toast.LENGTH_SHORT).show()
            return false
        }
        
        // 检查禁词
        if (forbiddenWordsChecker.containsForbiddenWords(nickname)) {
            Toast.makeText(this, "昵称包含违规内容", Toast.LENGTH_SHORT).show()
            return false
        }

        return true
    }

    private fun showDanmakuColorDialog() {
        if (!isFinishing && !isDestroyed) {
            try {
                // Each swatch saves its ARGB colour to danmaku_settings and closes the dialog.
                // Cancel closes without saving.
                val dialogView = LayoutInflater.from(this).inflate(R.layout.danmaku_color_dialog, null)
                val builder = AlertDialog.Builder(this, R.style.CustomAlertDialog)
                builder.setView(dialogView)
                val dialog = builder.create()
                
                dialogView.findViewById<LinearLayout>(R.id.color_white).setOnClickListener {
                    saveDanmakuColor(Color.WHITE)
                    dialog.dismiss()
                }
                
                dialogView.findViewById<LinearLayout>(R.id.color_pink).setOnClickListener {
                    // Colors are ARGB. 0xFFFFCCCC is a Long literal in Kotlin, and toInt keeps the
                    // low 32 bits, which is the colour as an Int.
                    saveDanmakuColor(0xFFFFCCCC.toInt())
                    dialog.dismiss()
                }
                
                dialogView.findViewById<LinearLayout>(R.id.color_orange).setOnClickListener {
                    saveDanmakuColor(0xFFFFAA00.toInt())
                    dialog.dismiss()
                }
                
                dialogView.findViewById<LinearLayout>(R.id.color_yellow).setOnClickListener {
                    saveDanmakuColor(Color.YELLOW)
                    dialog.dismiss()
                }
                
                dialogView.findViewById<LinearLayout>(R.id.color_green).setOnClickListener {
                    saveDanmakuColor(0xFFAAFFAA.toInt())
                    dialog.dismiss()
                }
                
                dialogView.findViewById<LinearLayout>(R.id.color_blue).setOnClickListener {
                    saveDanmakuColor(0xFFAAAAFF.toInt())
                    dialog.dismiss()
                }
                
                dialogView.findViewById<LinearLayout>(R.id.color_red).setOnClickListener {
                    saveDanmakuColor(Color.RED)
                    dialog.dismiss()
                }
                
                dialogView.findViewById<LinearLayout>(R.id.color_gray).setOnClickListener {
                    saveDanmakuColor(Color.GRAY)
                    dialog.dismiss()
                }
                
                dialogView.findViewById<Button>(R.id.btn_cancel).setOnClickListener {
                    dialog.dismiss()
                }
                
                dialog.show()
            } catch (e: Exception) {
                Log.e("ProfileActivity", "显示弹幕颜色对话框失败", e)
            }
        }
    }
    
    private fun saveDanmakuColor(color: Int) {
        // Stores the colour under danmaku_color. Unlike saveDanmakuSpeed, no broadcast is sent
        // here.
        val sharedPrefs = getSharedPreferences("danmaku_settings", MODE_PRIVATE)
        sharedPrefs.edit().putInt("danmaku_color", color).apply()
        Toast.makeText(this, "弹幕颜色已修改", Toast.LENGTH_SHORT).show()
    }
    
    private fun showSettingsSubMenu() {
        if (!isFinishing && !isDestroyed) {
            try {
                // Each entry closes this menu before opening its own dialog, so only one dialog is
                // on screen at a time.
                val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_settings_submenu, null)
                val builder = AlertDialog.Builder(this, R.style.CustomAlertDialog)
                builder.setView(dialogView)
                val dialog = builder.create()
                
                dialogView.findViewById<LinearLayout>(R.id.btn_speed).setOnClickListener {
                    dialog.dismiss()
                    showDanmakuSpeedDialog()
                }
                
                dialogView.findViewById<LinearLayout>(R.id.btn_color).setOnClickListener {
                    dialog.dismiss()
                    showDanmakuColorDialog()
                }
                
                dialogView.findViewById<Button>(R.id.btn_cancel).setOnClickListener {
                    dialog.dismiss()
                }
                
                dialog.show()
            } catch (e: Exception) {
                Log.e("ProfileActivity", "显示设置菜单对话框失败", e)
            }
        }
    }
    
    private fun showDanmakuSpeedDialog() {
        if (!isFinishing && !isDestroyed) {
            try {
                val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_danmaku_speed, null)
                val builder = AlertDialog.Builder(this, R.style.CustomAlertDialog)
                builder.setView(dialogView)
                val dialog = builder.create()
                
                val sharedPrefs = getSharedPreferences("danmaku_settings", MODE_PRIVATE)
                // The three speeds are 1.0, 1.5 and 2.0. When none is stored, 1.0 is the default
                // and the slow option is checked.
                val currentSpeed = sharedPrefs.getFloat("danmaku_speed", 1.0f)
                
                val radioSlow = dialogView.findViewById<android.widget.RadioButton>(R.id.radio_slow)
                val radioMedium = dialogView.findViewById<android.widget.RadioButton>(R.id.radio_medium)
                val radioFast = dialogView.findViewById<android.widget.RadioButton>(R.id.radio_fast)
                
                // Exact float comparison works because these three values are stored exactly in
                // binary. Any other stored value leaves no option checked.
                when (currentSpeed) {
                    1.0f -> radioSlow.isChecked = true
                    1.5f -> radioMedium.isChecked = true
                    2.0f -> radioFast.isChecked = true
                }
                
                dialogView.findViewById<Button>(R.id.btn_confirm).setOnClickListener {
                    // With nothing checked, confirm saves the stored speed again and still sends
                    // the change broadcast.
                    val selectedSpeed = when {
                        radioSlow.isChecked -> 1.0f
                        radioMedium.isChecked -> 1.5f
                        radioFast.isChecked -> 2.0f
                        else -> currentSpeed
                    }
                    saveDanmakuSpeed(selectedSpeed)
                    dialog.dismiss()
                }
                
                dialogView.findViewById<Button>(R.id.btn_cancel).setOnClickListener {
                    dialog.dismiss()
                }
                
                dialog.show()
            } catch (e: Exception) {
                Log.e("ProfileActivity", "显示弹幕速度对话框失败", e)
            }
        }
    }
    
    private fun saveDanmakuSpeed(speed: Float) {
        val sharedPrefs = getSharedPreferences("danmaku_settings", MODE_PRIVATE)
        // Saves first, then broadcasts DANMAKU_SPEED_CHANGED with the new speed. setPackage limits
        // delivery to receivers in this app.
        sharedPrefs.edit().putFloat("danmaku_speed", speed).apply()
        
        // 发送广播通知弹幕速度已更新
        val intent = Intent("com.example.stockdanmaku.DANMAKU_SPEED_CHANGED").apply {
            setPackage(packageName)
            putExtra("speed", speed)
        }
        sendBroadcast(intent)
        
        // Any value other than 1.5 or 2.0 gets the slow label, the same label as the 1.0 default.
        val speedText = when (speed) {
            1.0f -> "慢速"
            1.5f -> "中速"
            2.0f -> "快速"
            else -> "慢速"
        }
        Toast.makeText(this, "弹幕速度已设置为$speedText", Toast.LENGTH_SHORT).show()
    }

    // 定期检查服务器状态
    private fun startServerStatusCheck() {
        // 立即检查一次
        checkServerStatus()
        
        // 每 5 秒检查一次
        lifecycleScope.launch(Dispatchers.Main) {
            // This loop runs in the activity's lifecycle scope, so it is cancelled when the
            // activity is destroyed.
            while (true) {
                // After the first immediate check, checks repeat every 5000 ms. The loop keeps
                // running while the activity is stopped in the background.
                delay(5000) // 5 秒
                checkServerStatus()
            }
        }
    }

    // 检查服务器连接状态，不需要检查userId
    private fun checkServerStatus() {
        // 首先检查 DanmakuServiceV2 的状态
        val sharedPrefs = getSharedPreferences("danmaku_settings", MODE_PRIVATE)
        // Both flags in danmaku_settings must be true to skip the network test. Otherwise any HTTP
        // reply from the test endpoint counts as connected.
        val isConnected = sharedPrefs.getBoolean("ws_connected", false)
        val isAuthenticated = sharedPrefs.getBoolean("ws_authenticated", false)
        
        // 如果 DanmakuServiceV2 已连接并认证，直接显示已连接
        if (isConnected && isAuthenticated) {
            updateServerStatusUI(true)
            return
        }
        
        // 否则再进行网络检查
        GlobalScope.launch(Dispatchers.Main) {
            try {
                // Launched on the main thread, while testServerConnection makes the request on IO.
                // A server that does not answer can delay the grey indicator by up to the client
                // timeouts.
                val serverConnected = testServerConnection()
                updateServerStatusUI(serverConnected)
            } catch (e: Exception) {
                updateServerStatusUI(false)
            }
        }
    }

    // 通过广播查询 DanmakuServiceV2 的状态
    private fun queryWebSocketStatus() {
        // setPackage keeps the query inside this app. Any reply arrives through
        // webSocketStatusReceiver as a WEBSOCKET_STATUS broadcast.
        val intent = Intent("com.example.stockdanmaku.QUERY_WEBSOCKET_STATUS").apply {
            setPackage(packageName)
        }
        sendBroadcast(intent)
    }

    // 测试服务器连接 - 只检查服务器是否可访问，不需要userId
    private suspend fun testServerConnection(): Boolean = withContext(Dispatchers.IO) {
        // A GET sent without a token. execute returns for any status, 404 or 500 included, so true
        // means the host answered. Only an exception, such as a timeout or a DNS failure, gives
        // false. close releases the connection.
        try {
            // 使用公开的API端点测试连接，不需要userId
            val url = "$API_BASE_URL/test/chinese"
            val request = Request.Builder()
                .url(url)
                .get()
                .build()
                
            okHttpClient.newCall(request).execute().close()
            // 只要服务器可访问就算连接成功，不管响应内容
            true
        } catch (e: Exception) {
            false
        }
    }

    // 更新服务器状态UI
    private var isServerConnected = false
    /**
     * Assigned in onCreate and unregistered in onDestroy. If onCreate failed before the
     * assignment, the access in onDestroy throws and is caught there.
     */
    private lateinit var webSocketStatusReceiver: BroadcastReceiver
    private var hasWebSocketStatus = false

    /**
     * Called by the receiver, the poll and the network check, with no ordering between them, so
     * the latest call decides the display. For example, a broadcast saying disconnected is
     * overwritten at the next poll if the test endpoint answers. runOnUiThread lets any thread
     * call this and runs at once on the main thread.
     */
    private fun updateServerStatusUI(connected: Boolean) {
        // 强制更新 UI，不管状态是否改变
        isServerConnected = connected
        
        runOnUiThread {
            if (connected) {
                serverStatusIndicator.setImageResource(android.R.drawable.presence_online)
                serverStatusIndicator.setColorFilter(Color.GREEN) // 绿色
                serverStatusText.text = "已连接"
                serverStatusText.setTextColor(Color.GREEN)
            } else {
                serverStatusIndicator.setImageResource(android.R.drawable.presence_invisible)
                serverStatusIndicator.setColorFilter(Color.GRAY) // 灰色
                serverStatusText.text = "未连接"
                serverStatusText.setTextColor(Color.GRAY)
            }
        }
    }

    // 验证图片
    private fun validateImage(uri: Uri): ImageValidationResult {
        // Only size and extension can reject an image. Dimensions are read and logged but do not
        // reject, and large images are scaled afterwards by scaleBitmapIfNeeded.
        try {
            // 检查文件大小
            val fileSize = getFileSize(uri)
            // The size is the file's length. When opening throws, getFileSize returns 0, and 0
            // passes this check; the decode that follows then fails.
            if (fileSize > MAX_FILE_SIZE) {
                return ImageValidationResult(false, "图片大小不能超过 ${MAX_FILE_SIZE / (1024 * 1024)}MB")
            }
            
            // 检查文件类型（通过Uri获取扩展名）
            val fileExtension = getFileExtension(uri)?.lowercase()
            // A null extension passes, as with a content Uri path like /external/images/media/42.
            // A path ending in photo.PNG gives png and passes, while photo.bmp is rejected.
            if (fileExtension != null && !ALLOWED_IMAGE_EXTENSIONS.contains(fileExtension)) {
                return ImageValidationResult(false, "不支持的图片格式，仅支持 ${ALLOWED_IMAGE_EXTENSIONS.joinToString(", ")}")
            }
            
            // 检查图片尺寸
            val dimensions = getImageDimensions(uri)
            if (dimensions != null) {
                val (width, height) = dimensions
                Log.d("ProfileActivity", "图片尺寸: ${width}x${height}")
            }
            
            return ImageValidationResult(true)
        } catch (e: Exception) {
            e.printStackTrace()
            // Any exception becomes a rejection whose message carries the exception text.
            return ImageValidationResult(false, "图片验证失败：${e.message}")
        }
    }
    
    // 获取文件大小
    private fun getFileSize(uri: Uri): Long {
        return try {
            // The file's length, not what a stream could read without blocking. The descriptor is
            // closed right after measuring. An open failure yields 0, not an error.
            contentResolver.openAssetFileDescriptor(uri, "r")?.use { it.length } ?: 0L
        } catch (e: Exception) {
            e.printStackTrace()
            0L
        }
    }
    
    // 获取文件扩展名
    private fun getFileExtension(uri: Uri): String? {
        return try {
            val path = uri.path
            return if (path != null) {
                val lastDotIndex = path.lastIndexOf('.')
                // A dot at index 0, a leading dot, counts as no extension.
                if (lastDotIndex > 0) {
                    path.substring(lastDotIndex + 1)
                } else {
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
    
    // 获取图片尺寸
    private fun getImageDimensions(uri: Uri): Pair<Int, Int>? {
        return try {
            // inJustDecodeBounds reads only the header and allocates no pixels. When decoding
            // fails, outWidth and outHeight are -1, and that pair is still returned.
            val options = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }
            val inputStream = contentResolver.openInputStream(uri)
            BitmapFactory.decodeStream(inputStream, null, options)
            inputStream?.close()
            Pair(options.outWidth, options.outHeight)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
    
    // 缩放图片（如果需要）
    private fun scaleBitmapIfNeeded(bitmap: Bitmap): Bitmap {
        val width = bitmap.width
        val height = bitmap.height
        
        // When both sides fit, the same bitmap is returned. Otherwise the smaller of the two
        // ratios scales both sides, so the aspect ratio holds. 4000x3000 gives ratios 0.5 and
        // 0.667, so 0.5 and 2000x1500. 3000x1000 gives 2000x666, because toInt truncates.
        if (width <= MAX_IMAGE_WIDTH && height <= MAX_IMAGE_HEIGHT) {
            return bitmap
        }
        
        val widthRatio = MAX_IMAGE_WIDTH.toFloat() / width
        val heightRatio = MAX_IMAGE_HEIGHT.toFloat() / height
        val ratio = minOf(widthRatio, heightRatio)
        
        val newWidth = (width * ratio).toInt()
        val newHeight = (height * ratio).toInt()
        
        Log.d("ProfileActivity", "缩放图片: ${width}x${height} -> ${newWidth}x${newHeight}")
        // Filtering is on for smoother downscaling. A new bitmap is returned and the source bitmap
        // is left as it is.
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true)
    }
    
    // 图片验证结果
    private data class ImageValidationResult(
        val isValid: Boolean,
        val errorMessage: String? = null
    )
    
    /**
     * super.onDestroy runs first. Unregistering is wrapped because it throws when the receiver was
     * never registered, and such a failure must not skip releasing the version manager.
     */
    override fun onDestroy() {
        super.onDestroy()
        // 注销 WebSocket 状态接收器
        try {
            unregisterReceiver(webSocketStatusReceiver)
        } catch (e: Exception) {
            Log.e("ProfileActivity", "注销接收器失败: ${e.message}")
        }
        // 释放版本更新管理器资源
        versionUpdateManager.onDestroy()
    }
}
