/*
 * Shared base for the app's Robolectric tests. Before each test it starts the stub server, resets
 * its data and clears the cached SecurePrefs instance. It also offers helpers to post to the
 * server directly, read the danmaku it has stored, and pump the main looper while the app's
 * background threads finish.
 */
package com.example.stockdanmaku

import android.app.Application
import android.os.Looper
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

/** Base of the tests: the app under Robolectric, talking to a fresh stand-in server (stubs/). */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    protected val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        // reset() runs after start() on every test, so no test sees data stored by an earlier one.
        StubServer.start()
        StubServer.reset()
        // SecurePrefs keeps one instance in a static field; a test must not see the last test's login.
        SecurePrefs::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    /** Posts [json] to the stand-in as another device would (the path alone picks the route); returns its reply. */
    protected fun serverPost(path: String, json: String, token: String? = null): JSONObject {
        // Only the path varies, since the host is fixed. A token, when given, goes in as a Bearer
        // Authorization header.
        val req = Request.Builder().url("https://service.example$path").post(json.toRequestBody("application/json".toMediaType()))
            .apply { if (token != null) header("Authorization", "Bearer $token") }.build()
        // The reply body must be JSON or the JSONObject constructor throws, and use closes the
        // response either way.
        return OkHttpClient().newCall(req).execute().use { JSONObject(it.body!!.string()) }
    }

    /** The stand-in's stored danmaku on [channel], as (userId, content). */
    @Suppress("UNCHECKED_CAST")
    protected fun stored(channel: String) = synchronized(StubServer.lock) {
        (StubServer::class.java.getDeclaredField("channels").apply { isAccessible = true }.get(null) as Map<String, List<stubserver.Danmaku>>)[channel].orEmpty().map { it.userId to it.content }
    }

    /** Runs the main looper while the app's own threads work, until [done] holds. */
    protected fun waitUntil(timeoutMs: Long = 15000, done: () -> Boolean) {
        // The deadline is wall-clock time, because idle() does not move the looper's simulated
        // clock.
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            // Once the deadline passes, check throws IllegalStateException("timed out") and fails
            // the test.
            check(System.currentTimeMillis() < end) { "timed out" }
            // idle() runs only main-thread tasks that are already due. The 20 ms sleep gives
            // background threads time to post their results.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
