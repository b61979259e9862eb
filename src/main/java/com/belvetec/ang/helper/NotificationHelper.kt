/*
 * Notification channel set-up shared by the app's notifications.
 */
package com.belvetec.ang.helper

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.annotation.StringRes

object NotificationHelper {
    /**
     * Creates (or updates the name of) channel [channelId] named by [nameRes] with [importance],
     * after [configure] has set its other properties.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    fun ensureNotificationChannel(
        context: Context,
        channelId: String,
        @StringRes nameRes: Int,
        importance: Int,
        configure: NotificationChannel.() -> Unit = {}
    ) {
        val channel = NotificationChannel(channelId, context.getString(nameRes), importance).apply(configure)
        context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }
}
