/*
 * Fetches an avatar image over HTTP, shows it on the profile screen and caches it in a local file.
 * The request uses the activity's OkHttp client with a blocking execute(), so invoke must run off
 * the main thread. Only the view update switches to Dispatchers.Main. A failure at any step is
 * logged and swallowed, and the shown avatar is left as it was.
 */
package com.example.stockdanmaku

import kotlinx.coroutines.withContext

internal class AvatarLoadCoroutine(
    private val url: String,
    private val activity: ProfileActivity
) {

    suspend fun invoke() {
        var response: okhttp3.Response? = null
        try {
            // A relative path is joined to API_BASE_URL, so "/img/a.png" becomes API_BASE_URL +
            // "/img/a.png"; any "http" or "https" URL is used as it is.
            val fullUrl: String = if (url.startsWith("http")) url else activity.API_BASE_URL + url
            android.util.Log.d("ProfileActivity", "加载头像: $fullUrl")
            val request: okhttp3.Request =
                okhttp3.Request.Builder()
                    .url(fullUrl)
                    .build()

            response = activity.okHttpClient.newCall(request).execute()
            if (!response.isSuccessful) {
                return
            }

            val inputStream: java.io.InputStream? = response.body?.byteStream()
            if (inputStream == null) {
                return
            }

            val bitmap: android.graphics.Bitmap? =
                android.graphics.BitmapFactory.decodeStream(inputStream)

            withContext(kotlinx.coroutines.Dispatchers.Main) {
                AvatarSetCoroutine(activity, bitmap).invoke()
            }

            // Only a decoded bitmap is saved, and the saved file's absolute path goes into
            // securePrefs.
            if (bitmap != null) {
                val file: java.io.File = activity.saveAvatarToLocalFile(bitmap)
                activity.securePrefs.encode("local_avatar_path", file.absolutePath)
                android.util.Log.d("ProfileActivity", "网络头像已缓存到本地")
            }

            inputStream.close()
        } catch (e: Exception) {
            android.util.Log.e("ProfileActivity", "加载头像失败: ${e.message}")
        } finally {
            // Closed on every path, including a non-2xx status, a null body and a failed save.
            response?.close()
        }
    }
}
