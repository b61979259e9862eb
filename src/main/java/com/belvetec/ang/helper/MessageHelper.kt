/*
 * Sends messages to the core service as package-scoped broadcasts.
 */
package com.belvetec.ang.helper

import android.content.Context
import android.content.Intent
import java.io.Serializable

object MessageHelper {
    const val ACTION_SERVICE = "com.manvpn.android.action.service"

    /**
     * Broadcasts [what] as the int extra "key" (and [content] as "content") to the service's
     * receiver in this app only.
     */
    fun sendMsg2Service(context: Context, what: Int, content: Serializable) {
        val intent = Intent(ACTION_SERVICE)
            .setPackage(context.packageName)
            .putExtra("key", what)
            .putExtra("content", content)
        context.sendBroadcast(intent)
    }
}
