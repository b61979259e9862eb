/*
 * The core service: a foreground service that runs the proxy core while the VPN is connected,
 * keeps its notification through NotificationManager, and answers the app's messages (action
 * com.manvpn.android.action.service, int extra "key") with broadcasts to the app (action
 * com.manvpn.android.action.activity).
 */
package com.belvetec.ang.service

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder
import androidx.core.content.ContextCompat
import com.belvetec.ang.core.CoreServiceManager
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.NotificationManager
import com.belvetec.ang.helper.MessageHelper
import com.belvetec.ang.util.Utils

class CoreService : Service(), ServiceControl {
    private companion object {
        const val ACTION_ACTIVITY = "com.manvpn.android.action.activity"
    }

    private val messageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.getIntExtra("key", 0)) {
                1 -> reply(if (CoreServiceManager.isRunning()) 11 else 12)
                // A client going away leaves nothing to clean up here.
                2 -> Unit
                4 -> {
                    stopCore()
                    reply(41)
                    stopSelf()
                }
                5 -> {
                    stopCore()
                    startCore()
                }
                9 -> {
                    val show = MmkvManager.decodeSettingsBool("pref_show_proxy_ip", false)
                    MmkvManager.encodeSettings("pref_show_proxy_ip", !show)
                    NotificationManager.refreshNotification()
                }
            }
        }
    }

    override fun getService(): Service = this

    override fun onCreate() {
        super.onCreate()
        ContextCompat.registerReceiver(
            this,
            messageReceiver,
            IntentFilter(MessageHelper.ACTION_SERVICE),
            Utils.receiverFlags()
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (CoreServiceManager.isRunning()) {
            // Another start of a running service: startForegroundService still asks for the
            // foreground state, which the existing notification provides.
            NotificationManager.ensureForeground()
            reply(11)
        } else {
            startCore()
        }
        return START_STICKY
    }

    override fun onDestroy() {
        runCatching { unregisterReceiver(messageReceiver) }
        if (CoreServiceManager.isRunning()) {
            stopCore()
            reply(41)
        }
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Starts the core and its notification, then replies 31. When the core fails, the service
     * still enters the foreground once (startForegroundService requires it), then removes the
     * notification, replies 32 and stops.
     */
    private fun startCore() {
        if (CoreServiceManager.startCoreLoop(this)) {
            NotificationManager.showNotification(selectedProfile())
            NotificationManager.startSpeedNotification()
            reply(31)
        } else {
            NotificationManager.ensureForeground()
            stopCore()
            reply(32)
            stopSelf()
        }
    }

    /** Removes the notification (while the service is still registered) and stops the core. */
    private fun stopCore() {
        NotificationManager.cancelNotification()
        CoreServiceManager.stopCoreLoop()
    }

    /** The selected server's profile, or null when none is selected or stored. */
    private fun selectedProfile(): ProfileItem? =
        MmkvManager.getSelectServer()?.takeIf { it.isNotEmpty() }?.let { MmkvManager.decodeServerConfig(it) }

    private fun reply(what: Int) {
        sendBroadcast(Intent(ACTION_ACTIVITY).setPackage(packageName).putExtra("key", what))
    }
}
