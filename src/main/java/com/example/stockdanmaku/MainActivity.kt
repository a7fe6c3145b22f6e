/*
 * Serves as the login screen. On creation it asks for the draw-over-other-apps permission through
 * an explanatory dialog, then waits for either a WeChat authorization request or a guest login.
 * The permission path runs from the dialog to a settings screen started for a result, then to
 * onActivityResult, which only warns if the permission is still missing. The guest path builds a
 * random ID, passes it as the "userId" extra to DanmakuServiceV2 started in the foreground, and
 * closes this activity. The WeChat path only sends the auth request and starts no service here.
 */
package com.example.stockdanmaku

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class MainActivity : AppCompatActivity() {
    companion object {
        // 微信AppId
        private const val WECHAT_APP_ID = "YOUR_WECHAT_APP_ID"
        /**
         * Both settings intents use this request code, so onActivityResult recognizes the return
         * from either screen.
         */
        private const val OVERLAY_PERMISSION_REQ_CODE = 1001
    }

    private lateinit var wechatLoginButton: Button
    private lateinit var guestLoginButton: Button
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        
        // 显式申请悬浮窗权限
        if (!Settings.canDrawOverlays(this)) {
            // Checked on every creation, so the dialog reappears each time this screen is created
            // while the permission is missing.
            showOverlayPermissionDialog()
        }
        
        // 初始化登录按钮
        wechatLoginButton = findViewById(R.id.wechat_login_button)
        guestLoginButton = findViewById(R.id.guest_login_button)
        
        // 微信登录按钮点击事件
        wechatLoginButton.setOnClickListener {
            loginWithWechat()
        }
        
        // 游客登录按钮点击事件
        guestLoginButton.setOnClickListener {
            loginAsGuest()
        }
    }
    
    // 监听屏幕方向改变
    override fun onConfigurationChanged(newConfig: android.content.res.Configuration) {
        super.onConfigurationChanged(newConfig)
        // 广播屏幕方向改变事件
        sendBroadcast(Intent("com.example.stockdanmaku.ORIENTATION_CHANGED"))
        android.util.Log.d("MainActivity", "屏幕方向变化，已发送广播")
    }
    
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == OVERLAY_PERMISSION_REQ_CODE) {
            // resultCode is not consulted; the permission state is read again instead.
            if (!Settings.canDrawOverlays(this)) {
                Toast.makeText(this, "需要悬浮窗权限才能显示弹幕", Toast.LENGTH_SHORT).show()
            }
        }
    }
    
    // 显示悬浮窗权限说明对话框
    private fun showOverlayPermissionDialog() {
        val appName = getString(R.string.app_name)
        AlertDialog.Builder(this, R.style.CustomAlertDialog)
            .setTitle("需要悬浮窗权限")
            .setMessage(
                "\"$appName\" 需要获取【显示在其他应用的上层】权限，才能在其他应用上方显示弹幕。\n\n" +
                "请点击\"去开启\"，在设置页面中找到并开启该权限。"
            )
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

    // 请求悬浮窗权限
    private fun requestOverlayPermission() {
        // 优先尝试直接跳转到本应用的悬浮窗设置页面
        val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION).apply {
            data = Uri.parse("package:$packageName")
        }

        // If no activity handles the per-app overlay screen, resolving first avoids an
        // ActivityNotFoundException and falls through to the app details page.
        if (intent.resolveActivity(packageManager) != null) {
            // 能直接跳转到本应用的权限页
            startActivityForResult(intent, OVERLAY_PERMISSION_REQ_CODE)
        } else {
            // 兜底方案：跳转到应用详情页
            val fallbackIntent = Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", packageName, null)
            )
            startActivityForResult(fallbackIntent, OVERLAY_PERMISSION_REQ_CODE)
        }
    }
    
    // 微信登录
    private fun loginWithWechat() {
        val wxApi = WXAPIFactory.createWXAPI(this, WECHAT_APP_ID, true)
        wxApi.registerApp(WECHAT_APP_ID)
        
        val req = SendAuth.Req()
        req.scope = "snsapi_userinfo"
        req.state = "wechat_login"
        
        wxApi.sendReq(req)
    }
    
    // 游客登录
    private fun loginAsGuest() {
        // 生成随机游客ID
        val guestId = "游客${(10000000..99999999).random()}"
        startDanmakuService(guestId)
    }
    
    // 启动弹幕服务
    private fun startDanmakuService(userId: String) {
        val intent = Intent(this, DanmakuServiceV2::class.java)
        intent.putExtra("userId", userId)
        // A service started this way must call startForeground shortly after starting, as the
        // platform enforces.
        startForegroundService(intent)
        finish() // 关闭登录界面
    }
}
