/*
 * Thin wrapper over android.util.Log, so every log call in the app goes through one place.
 */
package com.belvetec.ang.util

import android.util.Log

object LogUtil {
    fun d(tag: String, msg: String, tr: Throwable? = null) {
        Log.d(tag, msg, tr)
    }

    fun i(tag: String, msg: String, tr: Throwable? = null) {
        Log.i(tag, msg, tr)
    }

    fun w(tag: String, msg: String, tr: Throwable? = null) {
        Log.w(tag, msg, tr)
    }

    fun e(tag: String, msg: String, tr: Throwable? = null) {
        Log.e(tag, msg, tr)
    }
}
