/*
 * Starts and stops the core service. Starting does not check the activation: callers do.
 */
package com.belvetec.ang.core

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.belvetec.ang.helper.MessageHelper
import com.belvetec.ang.service.CoreService

object LauncherManager {
    /** Starts the core service as a foreground service; it replies 31 (started) or 32 (failed). */
    fun startService(context: Context) {
        ContextCompat.startForegroundService(context, Intent(context, CoreService::class.java))
    }

    /** Asks the running service to stop (message 4); it replies 41. */
    fun stopService(context: Context) {
        MessageHelper.sendMsg2Service(context, 4, "")
    }
}
