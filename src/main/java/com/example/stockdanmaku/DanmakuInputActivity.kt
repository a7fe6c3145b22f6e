/*
 * Collects one line of danmaku text in a dialog shown over a transparent, dimmed activity window.
 * Sending hands the text to DanmakuServiceV2 through startService with the SEND_DANMAKU action and
 * the "public" channel, then closes. Every way of dismissing the dialog also finishes the
 * activity, so the activity lasts exactly as long as the dialog.
 */
package com.example.stockdanmaku

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog

/**
 * 弹幕发送 Activity
 */
class DanmakuInputActivity : Activity() {

    private lateinit var danmakuInput: EditText
    private lateinit var sendButton: LinearLayout
    private lateinit var closeButton: LinearLayout



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 设置窗口透明
        window.apply {
            // A full-size, transparent window makes only the dialog visible, with the screen
            // behind dimmed to half strength.
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            attributes = attributes.apply {
                dimAmount = 0.5f
            }
        }

        // 创建Dialog
        val dialogBuilder = AlertDialog.Builder(this, R.style.CustomAlertDialog)
        val dialogView = layoutInflater.inflate(R.layout.input_dialog, null)

        // 初始化视图
        danmakuInput = dialogView.findViewById(R.id.danmaku_input)
        sendButton = dialogView.findViewById(R.id.send_button)
        closeButton = dialogView.findViewById(R.id.close_button)

        // 设置Dialog
        dialogBuilder.setView(dialogView)
        val dialog = dialogBuilder.create()
        // Clears the dialog window's default background so the custom layout's own background and
        // shape show through.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // 设置事件监听器
        closeButton.setOnClickListener {
            dialog.dismiss()
            // dismiss also triggers the dismiss listener below, which calls finish as well.
            finish()
        }

        sendButton.setOnClickListener {
            val content = danmakuInput.text.toString().trim()
            // Input is trimmed first, so whitespace-only text is rejected and the dialog stays
            // open for another try.
            if (content.isEmpty()) {
                Toast.makeText(this, "请输入弹幕内容", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            sendDanmaku(content)
            dialog.dismiss()
            finish()
        }

        // Dialog关闭时Activity也关闭
        dialog.setOnDismissListener {
            // Covers dismissals that skip the buttons, such as the back key or a tap outside the
            // dialog.
            finish()
        }

          dialog.show()


        // 自动获取焦点并显示软键盘
        danmakuInput.requestFocus()
        // Asks for the keyboard to be shown right away, with the input already focused.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
    }


    /**
     * 发送弹幕 - 交给 DanmakuServiceV2 处理
     */
    private fun sendDanmaku(content: String) {
        // 创建发送弹幕的Intent
        val intent = Intent(this, DanmakuServiceV2::class.java).apply {
            // The service tells requests apart by this action string and reads the "content" and
            // "channel" extras.
            action = "SEND_DANMAKU"
            putExtra("content", content)
            putExtra("channel", "public")
        }

        // 启动弹幕服务
        startService(intent)

        // 显示成功提示
        Toast.makeText(this, "弹幕发送成功", Toast.LENGTH_SHORT).show()
    }
}
