/*
 * Small platform helpers shared by screens and handlers: receiver registration flags and the
 * clipboard.
 */
package com.belvetec.ang.util

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.core.content.ContextCompat

object Utils {
    /**
     * Flags for ContextCompat.registerReceiver. The app's own broadcasts are package-scoped, so
     * its receivers need not be exported.
     */
    fun receiverFlags(): Int = ContextCompat.RECEIVER_NOT_EXPORTED

    /** Puts plain text on the system clipboard. */
    fun setClipboard(context: Context, content: String) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText(null, content))
    }
}
