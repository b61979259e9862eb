/*
 * Stand-in for the MMKV key-value store (com.tencent:mmkv), a native Android library that cannot
 * load on this build's host. It keeps only the members MmkvManager calls and stores the values in
 * SharedPreferences, one preferences file per store ID.
 */
package com.tencent.mmkv

import android.content.Context
import android.content.SharedPreferences

class MMKV private constructor(private val prefs: SharedPreferences) {

    fun decodeString(key: String): String? = prefs.getString(key, null)

    fun decodeString(key: String, defaultValue: String?): String? = prefs.getString(key, defaultValue)

    fun decodeBool(key: String, defaultValue: Boolean): Boolean = prefs.getBoolean(key, defaultValue)

    fun encode(key: String, value: String?): Boolean = prefs.edit().putString(key, value).commit()

    fun encode(key: String, value: Boolean): Boolean = prefs.edit().putBoolean(key, value).commit()

    fun encode(key: String, value: Int): Boolean = prefs.edit().putInt(key, value).commit()

    fun encode(key: String, value: Long): Boolean = prefs.edit().putLong(key, value).commit()

    companion object {
        const val MULTI_PROCESS_MODE = 2

        private var appContext: Context? = null

        /** Remembers the application context; returns the store's root directory. */
        fun initialize(context: Context): String {
            appContext = context.applicationContext
            return context.filesDir.absolutePath + "/mmkv"
        }

        fun mmkvWithID(mmapID: String, mode: Int): MMKV {
            val context = checkNotNull(appContext) { "MMKV.initialize was not called" }
            return MMKV(context.getSharedPreferences("mmkv_$mmapID", Context.MODE_PRIVATE))
        }
    }
}
