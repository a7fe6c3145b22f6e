/*
 * Lets an admin view and edit the forbidden-word list as plain text, one word per line. onCreate
 * reads an admin token from "admin_prefs". Without one, it opens AdminLoginActivity and closes
 * itself. With a token, it loads the list through an authorized GET into the edit box, and Save
 * sends the edited text back as a text/plain POST. Both requests run on a plain background thread
 * and switch to the UI thread for all view and toast work.
 */
package com.example.stockdanmaku

import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

class ForbiddenWordsActivity : AppCompatActivity() {

    private lateinit var etForbiddenWords: EditText
    private lateinit var btnSave: LinearLayout
    private lateinit var btnBack: LinearLayout
    private lateinit var tvWordCount: TextView
    private val okHttpClient = OkHttpClient()
    /**
     * Assigned in onCreate before either request can start, and sent by each request as a Bearer
     * Authorization header.
     */
    private lateinit var adminToken: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forbidden_words)

        val sharedPreferences = getSharedPreferences("admin_prefs", MODE_PRIVATE)
        adminToken = sharedPreferences.getString("admin_token", "") ?: ""
        if (adminToken.isEmpty()) {
            startActivity(Intent(this, AdminLoginActivity::class.java))
            finish()
            // The return skips binding the views and the initial load, which would otherwise run
            // with an empty token.
            return
        }

        etForbiddenWords = findViewById(R.id.etForbiddenWords)
        btnSave = findViewById(R.id.btnSave)
        btnBack = findViewById(R.id.btnBack)
        tvWordCount = findViewById(R.id.tvWordCount)

        btnSave.setOnClickListener { saveForbiddenWords() }
        btnBack.setOnClickListener { finish() }

        loadForbiddenWords()
    }

    private fun loadForbiddenWords() {
        // execute() blocks until the response arrives, so it runs off the main thread, and views
        // are only touched inside runOnUiThread.
        Thread {
            try {
                val request = Request.Builder()
                    .url("https://app.example/api/admin/forbidden-words")
                    .header("Authorization", "Bearer $adminToken")
                    .build()

                val response = okHttpClient.newCall(request).execute()
                // The body is read here, on the background thread, because reading it is blocking
                // I/O.
                val body = response.body?.string()

                runOnUiThread {
                    // A non-2xx status and a missing body show the same toast, and the editor
                    // keeps its current text.
                    if (response.isSuccessful && body != null) {
                        etForbiddenWords.setText(body)
                        updateWordCount()
                    } else {
                        showToast("获取禁忌词库失败")
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                runOnUiThread {
                    showToast("获取禁忌词库失败: ${e.message}")
                }
            }
        }.start()
    }

    private fun saveForbiddenWords() {
        // Captured on the UI thread before the thread starts, so the text sent is what the editor
        // held at tap time.
        val content = etForbiddenWords.text.toString()

        Thread {
            try {
                val requestBody = RequestBody.create(
                    "text/plain; charset=utf-8".toMediaTypeOrNull(),
                    content
                )

                val request = Request.Builder()
                    .url("https://app.example/api/admin/forbidden-words/edit")
                    .header("Authorization", "Bearer $adminToken")
                    .post(requestBody)
                    .build()

                val response = okHttpClient.newCall(request).execute()
                // Closing releases the connection; code and isSuccessful are still readable
                // afterwards because they belong to the Response, not the body.
                response.close()

                runOnUiThread {
                    if (response.isSuccessful) {
                        showToast("禁忌词库保存成功")
                        // Counts from the editor's current text, which may have been edited since
                        // the content was sent.
                        updateWordCount()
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

    private fun updateWordCount() {
        // Example: "a\n\nb\n" splits into "a", "", "b" and "", the empty entries are dropped, and
        // the count is 2; a line of only spaces still counts.
        val words = etForbiddenWords.text.toString()
            .split("\n")
            .filter { it.isNotEmpty() }
        tvWordCount.text = "共 ${words.size} 个禁忌词"
    }

    private fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }
}
