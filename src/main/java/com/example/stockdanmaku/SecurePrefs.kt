/*
 * Stores string, int and boolean values under string keys. It prefers an encrypted preferences
 * file and falls back to a plain private file when the encrypted one cannot be created. The
 * constructor picks the backing store once, and every encode, decode, remove and clear call
 * reaches it through getSharedPreferences. getInstance hands out one shared instance built on the
 * application context.
 */
package com.example.stockdanmaku

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * 加密存储工具类
 */
class SecurePrefs(context: Context) {

    companion object {
        private const val TAG = "SecurePrefs"
        /**
         * The two files are separate, so values saved in the encrypted file are not seen after a
         * fallback to the plain file, and the reverse.
         */
        private const val ENCRYPTED_PREFS_FILE = "secure_prefs"
        private const val FALLBACK_PREFS_FILE = "secure_prefs_fallback"

        @Volatile
        private var instance: SecurePrefs? = null

        /**
         * The outer null check skips the lock once an instance exists. The inner check stops two
         * threads that both saw null from each building one.
         */
        fun getInstance(context: Context): SecurePrefs {
            return instance ?: synchronized(this) {
                instance ?: SecurePrefs(context.applicationContext).also { instance = it }
            }
        }
    }

    private val appContext: Context = context.applicationContext
    /**
     * Stays null only when both the encrypted and the plain file fail to open.
     */
    private var sharedPreferences: SharedPreferences? = null

    init {
        try {
            // Any exception from key or file creation lands in the catch below, so construction
            // itself does not throw.
            val masterKey = MasterKey.Builder(appContext)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            // Key names use the deterministic AES256_SIV, so a given key always maps to the same
            // stored entry; values use AES256_GCM.
            sharedPreferences = EncryptedSharedPreferences.create(
                appContext,
                ENCRYPTED_PREFS_FILE,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
            Log.d(TAG, "使用加密存储成功")
        } catch (e: Exception) {
            Log.e(TAG, "使用加密存储失败，回退到普通存储：${e.message}")
            try {
                sharedPreferences = appContext.getSharedPreferences(FALLBACK_PREFS_FILE, Context.MODE_PRIVATE)
                Log.d(TAG, "使用普通 SharedPreferences 成功")
            } catch (e2: Exception) {
                Log.e(TAG, "使用普通存储也失败：${e2.message}")
            }
        }
    }

    /**
     * When no file-backed store exists, each call builds a new in-memory SharedPreferences whose
     * listener methods do nothing.
     */
    private fun getSharedPreferences(): SharedPreferences {
        return sharedPreferences ?: run {
            Log.e(TAG, "SharedPreferences未初始化，使用内存实现")
            object : SharedPreferences {
                private val map = mutableMapOf<String, Any?>()
                override fun contains(key: String) = map.containsKey(key)
                // Getters cast the stored value to the requested type, so a key stored as another
                // type throws ClassCastException; a missing key gives defValue.
                override fun getBoolean(key: String, defValue: Boolean) = map.getOrDefault(key, defValue) as Boolean
                override fun getFloat(key: String, defValue: Float) = map.getOrDefault(key, defValue) as Float
                override fun getInt(key: String, defValue: Int) = map.getOrDefault(key, defValue) as Int
                override fun getLong(key: String, defValue: Long) = map.getOrDefault(key, defValue) as Long
                override fun getString(key: String, defValue: String?) = map.getOrDefault(key, defValue) as String?
                @Suppress("UNCHECKED_CAST")
                override fun getStringSet(key: String, defValue: MutableSet<String>?) = map.getOrDefault(key, defValue) as MutableSet<String>?
                override fun getAll(): MutableMap<String, *> = map
                // Changes collect in edits and reach map only when apply or commit runs.
                override fun edit() = object : SharedPreferences.Editor {
                    private val edits = mutableMapOf<String, Any?>()
                    override fun clear() = apply { edits.clear() }
                    override fun putBoolean(key: String, value: Boolean) = apply { edits[key] = value }
                    override fun putFloat(key: String, value: Float) = apply { edits[key] = value }
                    override fun putInt(key: String, value: Int) = apply { edits[key] = value }
                    override fun putLong(key: String, value: Long) = apply { edits[key] = value }
                    override fun putString(key: String, value: String?) = apply { edits[key] = value }
                    override fun putStringSet(key: String, values: MutableSet<String>?) = apply { edits[key] = values }
                    // A null entry means delete to apply, so putString(key, null) also removes the
                    // key.
                    override fun remove(key: String) = apply { edits[key] = null }
                    override fun commit(): Boolean {
                        apply()
                        return true
                    }
                    override fun apply() {
                        // null 值表示删除该键
                        for ((key, value) in edits) {
                            if (value == null) {
                                map.remove(key)
                            } else {
                                map[key] = value
                            }
                        }
                    }
                }
                override fun registerOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {}
                override fun unregisterOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {}
            }
        }
    }

    fun encode(key: String, value: String?) {
        Log.d(TAG, "encode: key=$key")
        val prefs = getSharedPreferences()
        Log.d(TAG, "encode: prefs class=${prefs.javaClass.simpleName}")
        // For file-backed stores, apply updates memory at once and writes to disk in the
        // background.
        prefs.edit().putString(key, value).apply()
        Log.d(TAG, "encode: 已保存 key=$key")
    }

    fun encode(key: String, value: Int) {
        Log.d(TAG, "encode: key=$key, value=$value")
        getSharedPreferences().edit().putInt(key, value).apply()
    }

    fun encode(key: String, value: Boolean) {
        Log.d(TAG, "encode: key=$key, value=$value")
        getSharedPreferences().edit().putBoolean(key, value).apply()
    }

    /**
     * Returns defaultValue when the key is absent, including after a null string was encoded.
     */
    fun decodeString(key: String, defaultValue: String? = null): String? {
        val result = getSharedPreferences().getString(key, defaultValue)
        Log.d(TAG, "decodeString: key=$key")
        return result
    }

    fun decodeInt(key: String, defaultValue: Int = 0): Int {
        return getSharedPreferences().getInt(key, defaultValue)
    }

    fun decodeBoolean(key: String, defaultValue: Boolean = false): Boolean {
        return getSharedPreferences().getBoolean(key, defaultValue)
    }

    fun remove(key: String) {
        getSharedPreferences().edit().remove(key).apply()
    }

    /**
     * Affects only the store chosen in init.
     */
    fun clear() {
        getSharedPreferences().edit().clear().apply()
    }
}
