/*
 * Keeps the running core service's single foreground notification and keeps its body current with
 * connection details. showNotification starts a session: it clears the cached state and posts the
 * first notification through startForeground. startSpeedNotification then launches an IO coroutine
 * that sums outbound traffic counters every three seconds, refreshes ping, proxy IP and STUN
 * status on slower throttles, and re-posts a body of up to three lines. The speed loop shares the
 * builder, cached state and timestamps with refreshNotification and ensureForeground, which
 * rebuild or re-post from that cache without any network work. cancelNotification ends the session
 * by removing the notification, cancelling the loop and zeroing every cached field.
 */
package com.belvetec.ang.handler

import android.app.Service
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.belvetec.ang.R
import com.belvetec.ang.core.CoreServiceManager
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.extension.toSpeedString
import com.belvetec.ang.helper.NotificationHelper
import com.belvetec.ang.ui.main.MainActivity
import com.belvetec.ang.util.ConnectionInfoDisplay
import com.belvetec.ang.util.LogUtil
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Held as a single object, so all state below lives as long as the process and is shared by every
 * caller. Each entry point first resolves the service through getService and returns quietly when
 * none is available.
 */
object NotificationManager {
    /**
     * The same id is used by startForeground and by every notify call, so each update replaces the
     * one foreground notification instead of adding another.
     */
    private const val NOTIFICATION_ID = 1
    /**
     * Distinct request codes keep the four PendingIntents apart. The three broadcast intents share
     * one action and package, so with FLAG_UPDATE_CURRENT a reused code would overwrite another
     * action's extras.
     */
    private const val NOTIFICATION_PENDING_INTENT_CONTENT = 0
    private const val NOTIFICATION_PENDING_INTENT_STOP_V2RAY = 1
    private const val NOTIFICATION_PENDING_INTENT_RESTART_V2RAY = 2
    private const val NOTIFICATION_PENDING_INTENT_TOGGLE_IP = 3

    /**
     * This is the tick period of the speed loop and also the minimum gap that
     * updateSpeedNotificationOnce accepts before it computes rates.
     */
    private const val QUERY_INTERVAL_MS = 3000L
    /**
     * A per-tick byte total below this counts as idle when updateNotification picks the small
     * icon.
     */
    private const val NOTIFICATION_ICON_THRESHOLD = 3000

    /**
     * These are slower throttles for the network-bound checks. With 3 s ticks, ping runs about
     * every tenth tick and the IP and STUN checks about every twentieth.
     */
    private const val PING_REFRESH_INTERVAL_MS = 30_000L
    private const val ENDPOINT_REFRESH_INTERVAL_MS = 60_000L

    /**
     * Null whenever no session is active. updateNotification and refreshNotification do nothing
     * while it is null, which is how a cancelled session stops further posts.
     */
    private var mBuilder: NotificationCompat.Builder? = null
    private var mNotificationManager: android.app.NotificationManager? = null
    private var speedNotificationJob: Job? = null
    /**
     * Timestamp of the previous traffic query; the next tick divides its counted bytes by the time
     * since this value.
     */
    private var lastQueryTime = 0L
    private var lastNotificationTitle: String? = null

    // Cached current state so we can refresh the proxy-IP line on demand
    // (e.g. when the user taps the eye icon) without waiting for the next
    // 30s/60s refresh tick.
    private var lastConnectionState: NotificationConnectionState? = null
    /**
     * Last body actually posted by the loop, compared on the next tick to skip redundant posts
     * while traffic is idle.
     */
    private var lastRichText: String? = null
    /**
     * Speed line and totals of the most recent tick, kept so refreshNotification can redraw the
     * same body and pick the same icon without querying the core.
     */
    private var lastSpeedLines: String = ""
    private var lastProxyTotal: Long = 0
    private var lastDirectTotal: Long = 0
    /**
     * Zero means never refreshed, so the next throttle check passes at once because now minus zero
     * exceeds either interval.
     */
    private var lastPingRefreshMs = 0L
    private var lastEndpointRefreshMs = 0L
    /**
     * Start of the session; zero suppresses the connected-duration part of the status line.
     */
    private var connectedSinceMs = 0L

    /**
     * Immutable snapshot that each refresh copies with only the changed fields, so values from an
     * earlier refresh survive until replaced. Null fields mean unknown and their parts of the body
     * are omitted, except the IP, which is always passed to the masking helper.
     */
    data class NotificationConnectionState(
        val pingMillis: Long? = null,
        val stunAvailable: Boolean? = null,
        val stunRttMillis: Long? = null,
        val proxyIp: String? = null,
        val showProxyIp: Boolean = false
    )

    /**
     * Resolves the running service through a reference held by CoreServiceManager. Returns null
     * when no control is registered or the reference yields nothing.
     */
    private fun getService(): Service? {
        val reference = CoreServiceManager.getServiceControl()
        val serviceControl = reference?.get() ?: return null
        return serviceControl.getService()
    }

    /**
     * Starts the speed notification.
     * 启动速度通知。
     */
    fun startSpeedNotification() {
        // Three guards apply: the feature setting, which defaults to on; an existing loop, so
        // repeated calls never start a second one; and a running core.
        if (!MmkvManager.decodeSettingsBool("pref_speed_enabled", true)) return
        if (speedNotificationJob != null) return
        if (!CoreServiceManager.isRunning()) return

        // Reset throttle timers so the first tick refreshes the slow pieces immediately.
        lastPingRefreshMs = 0
        lastEndpointRefreshMs = 0

        var lastZeroSpeed = false
        // Runs on the IO dispatcher because a tick may block on core queries and network checks.
        // lastZeroSpeed is carried from one tick to the next through this closure.
        speedNotificationJob = CoroutineScope(Dispatchers.IO).launch {
            while (isActive) {
                lastZeroSpeed = updateSpeedNotificationOnce(lastZeroSpeed)
                // The delay comes after the update, so the first tick runs at once. Because
                // showNotification sets lastQueryTime, a first tick within 3 s of that post is
                // skipped as too short.
                delay(QUERY_INTERVAL_MS)
            }
        }
    }

    /**
     * Shows the notification.
     * 显示通知。
     */
    fun showNotification(currentConfig: ProfileItem?) {
        // Without a running service nothing is reset and nothing is posted.
        val service = getService() ?: return

        // Setting the query time here makes the first speed tick measure from the moment the
        // notification appeared.
        lastQueryTime = System.currentTimeMillis()
        lastNotificationTitle = currentConfig?.remarks
        // New session: drop any cached state from the previous connection so we start fresh.
        lastConnectionState = null
        lastRichText = null
        lastSpeedLines = ""
        lastProxyTotal = 0
        lastDirectTotal = 0
        lastPingRefreshMs = 0
        lastEndpointRefreshMs = 0
        // Duration is measured from this post, not from whenever the core itself started.
        connectedSinceMs = System.currentTimeMillis()

        mBuilder = buildNotificationBuilder(service, lastNotificationTitle)
        // mBuilder was assigned on the previous line, so the non-null assertion holds.
        service.startForeground(NOTIFICATION_ID, mBuilder!!.build())
    }

    /**
     * Rebuilds the notification builder so action buttons (e.g. the show/hide
     * proxy-IP toggle) reflect the latest persisted setting, then re-posts the
     * current notification. Cheap (no network, no core queries) so it's safe
     * to call in response to a settings toggle. Any in-flight speed/ping
     * update loop continues to use the new builder for its next tick.
     */
    fun refreshNotification() {
        // Does nothing before showNotification or after cancelNotification, so toggling the
        // setting with no session never posts a notification.
        if (mBuilder == null) return
        val service = getService() ?: return
        mBuilder = buildNotificationBuilder(service, lastNotificationTitle)

        // Privacy-first: re-apply the show/hide visibility flag (defaults hidden)
        // and rebuild the rich text from cached fields so the IP line flips
        // immediately (no need to wait for the next 30s/60s throttle tick).
        val base = lastConnectionState ?: NotificationConnectionState()
        val newState = base.copy(
            showProxyIp = MmkvManager.decodeSettingsBool("pref_show_proxy_ip", false)
        )
        lastConnectionState = newState
        // Returns early, leaving the rebuilt builder unposted, only when the service is gone by
        // the time the text is built; that helper returns null for no other reason.
        val text = buildRichNotificationTextFromState(newState, lastSpeedLines) ?: return
        lastRichText = text
        // Passes the cached totals so the small icon stays the one the last tick chose.
        updateNotification(text, lastProxyTotal, lastDirectTotal)
    }

    /**
     * Re-establishes the foreground state using the last known notification.
     * If no notification has been posted yet, a fresh one is built so startForeground can be called.
     */
    fun ensureForeground() {
        val service = getService() ?: return
        val builder = mBuilder
        // An existing builder is rebuilt and re-posted as is. Otherwise a fresh session starts
        // with no title, which also resets all cached state and the duration clock.
        val notification = builder?.build() ?: run {
            // No cached notification yet; build a fallback one so we can call startForeground().
            showNotification(null)
            return  // showNotification already calls startForeground
        }
        service.startForeground(NOTIFICATION_ID, notification)
    }

    /**
     * Cancels the notification.
     * 取消通知。
     */
    @Synchronized
    fun cancelNotification() {
        val service = getService() ?: return

        // Removes the notification together with the foreground state.
        service.stopForeground(Service.STOP_FOREGROUND_REMOVE)

        mBuilder = null
        // Cancelling the job stops future ticks, and a running tick stops after its checks. Both
        // methods hold the same lock, so a tick that reaches updateNotification afterwards finds
        // no builder and posts nothing.
        speedNotificationJob?.cancel()
        speedNotificationJob = null
        // Dropped so that the next session looks the system service up again from its own service
        // instance.
        mNotificationManager = null
        lastConnectionState = null
        lastNotificationTitle = null
        lastRichText = null
        lastSpeedLines = ""
        lastProxyTotal = 0
        lastDirectTotal = 0
        lastPingRefreshMs = 0
        lastEndpointRefreshMs = 0
        connectedSinceMs = 0
    }

    /**
     * Stops the speed notification.
     * 停止速度通知。
     */
    fun stopSpeedNotification() {
        // Acts only while a loop exists, so a second call posts nothing.
        speedNotificationJob?.let {
            it.cancel()
            speedNotificationJob = null
            // Posts an empty body with zero totals; the zero totals also reset the small icon to
            // the default one.
            updateNotification("", 0, 0)
        }
    }

    /**
     * Creates the notification channel.
     * 创建通知渠道。
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel(): String {
        // The channel id is returned even when no service is available, so the builder always
        // receives an id string.
        val channelId = "CORE_M_CH_ID_V2"
        val service = getService() ?: return channelId

        NotificationHelper.ensureNotificationChannel(
            service,
            channelId,
            R.string.notification_channel_service,
            android.app.NotificationManager.IMPORTANCE_LOW
        ) {
            setLightColor(Color.DKGRAY)
            // Private lockscreen visibility hides the notification's contents, including the proxy
            // IP line, on a secure lock screen.
            lockscreenVisibility = android.app.Notification.VISIBILITY_PRIVATE
        }
        return channelId
    }

    /**
     * Builds the [NotificationCompat.Builder] used for the foreground service notification.
     * 构建前台服务通知所使用的 [NotificationCompat.Builder]。
     *
     * Always re-reads `pref_show_proxy_ip` at call time so the toggle action's
     * icon and title match the user's latest preference.
     */
    private fun buildNotificationBuilder(
        service: Service,
        title: String?
    ): NotificationCompat.Builder {
        val intent = Intent(service, MainActivity::class.java)

        // One of the mutability flags must be set on recent Android versions. FLAG_UPDATE_CURRENT
        // refreshes the extras of a matching existing PendingIntent each time the builder is
        // rebuilt.
        val flags =
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT

        val contentPendingIntent = PendingIntent.getActivity(
            service,
            NOTIFICATION_PENDING_INTENT_CONTENT,
            intent,
            flags
        )

        // The three action intents share one action string and are limited to the app package as a
        // package-scoped broadcast. Only the integer extra under key differs between them.
        val stopV2RayIntent = Intent("com.manvpn.android.action.service").apply {
            `package` = "com.manvpn.android"
            putExtra("key", 4)
        }
        val stopV2RayPendingIntent = PendingIntent.getBroadcast(
            service,
            NOTIFICATION_PENDING_INTENT_STOP_V2RAY,
            stopV2RayIntent,
            flags
        )

        val restartV2RayIntent = Intent("com.manvpn.android.action.service").apply {
            `package` = "com.manvpn.android"
            putExtra("key", 5)
        }
        val restartV2RayPendingIntent = PendingIntent.getBroadcast(
            service,
            NOTIFICATION_PENDING_INTENT_RESTART_V2RAY,
            restartV2RayIntent,
            flags
        )

        // The toggle action flips the persisted show-proxy-IP setting; its icon
        // and title reflect the current value.
        val showProxyIp = MmkvManager.decodeSettingsBool(
            "pref_show_proxy_ip", false
        )

        val toggleIpIntent = Intent("com.manvpn.android.action.service").apply {
            `package` = "com.manvpn.android"
            putExtra("key", 9)
        }
        val toggleIpPendingIntent = PendingIntent.getBroadcast(
            service,
            NOTIFICATION_PENDING_INTENT_TOGGLE_IP,
            toggleIpIntent,
            flags
        )

        // Notification channels exist only from Android O on; earlier versions ignore the channel
        // id, so an empty one is passed.
        val channelId = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel()
        } else {
            ""
        }

        // setOnlyAlertOnce keeps the loop's frequent re-posts silent after the first post, and
        // setOngoing stops the user from swiping the notification away.
        return NotificationCompat.Builder(service, channelId)
            .setSmallIcon(R.drawable.ic_stat_name)
            .setColor(ContextCompat.getColor(service, R.color.manvpn_green))
            .setContentTitle(title ?: service.getString(R.string.app_name))
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setShowWhen(false)
            .setOnlyAlertOnce(true)
            .setContentIntent(contentPendingIntent)
            .addAction(
                R.drawable.ic_delete_24dp,
                service.getString(R.string.notification_action_stop_v2ray),
                stopV2RayPendingIntent
            )
            .addAction(
                R.drawable.ic_restore_24dp,
                service.getString(R.string.title_service_restart),
                restartV2RayPendingIntent
            )
            .addAction(
                if (showProxyIp) R.drawable.ic_visibility_off_24dp
                else R.drawable.ic_visibility_24dp,
                service.getString(
                    if (showProxyIp) R.string.manvpn_hide_ip
                    else R.string.manvpn_show_ip
                ),
                toggleIpPendingIntent
            )
    }

    /**
     * Updates the notification.
     * 更新通知。
     *
     * @param contentText The notification text body.
     * @param proxyTraffic Outbound proxy traffic in bytes.
     * @param directTraffic Outbound direct traffic in bytes.
     */
    @Synchronized
    private fun updateNotification(contentText: String, proxyTraffic: Long, directTraffic: Long) {
        // Icon rule: if both totals are under 3000 bytes, the default icon is used. Otherwise the
        // larger total wins, and a tie goes to direct. For example, proxy 5000 and direct 1000
        // picks the proxy icon, 2000 and 2000 the default icon, and 4000 and 4000 the direct icon.
        if (mBuilder != null) {
            if (proxyTraffic < NOTIFICATION_ICON_THRESHOLD
                && directTraffic < NOTIFICATION_ICON_THRESHOLD
            ) {
                mBuilder?.setSmallIcon(R.drawable.ic_stat_name)
            } else if (proxyTraffic > directTraffic) {
                mBuilder?.setSmallIcon(R.drawable.ic_stat_proxy)
            } else {
                mBuilder?.setSmallIcon(R.drawable.ic_stat_direct)
            }
            // The same text is set as big text for the expanded view and as content text for the
            // collapsed single line.
            mBuilder?.setStyle(NotificationCompat.BigTextStyle().bigText(contentText))
            mBuilder?.setContentText(contentText)
            getNotificationManager()?.notify(NOTIFICATION_ID, mBuilder?.build())
        }
    }

    /**
     * Gets the notification manager.
     * 获取通知管理器。
     *
     * @return The notification manager.
     */
    private fun getNotificationManager(): android.app.NotificationManager? {
        // Looked up lazily once per session and then cached; cancelNotification clears it.
        if (mNotificationManager == null) {
            val service = getService() ?: return null
            mNotificationManager = service.getSystemService(Context.NOTIFICATION_SERVICE)
                    as android.app.NotificationManager
        }
        return mNotificationManager
    }

    // ---------------------------------------------------------------------------
    // Speed notification coroutine
    // ---------------------------------------------------------------------------

    /**
     * Builds the upload/download speed line for a tick.
     * 构建单次轮询的上下行速度行（↓ download · ↑ upload）。
     */
    internal fun buildProxySpeedLine(uplink: Double, downlink: Double): String {
        // Rates are truncated to whole bytes per second before formatting, and download is listed
        // first.
        return "↓ ${downlink.toLong().toSpeedString()} · ↑ ${uplink.toLong().toSpeedString()}"
    }

    /**
     * Formats an elapsed duration (ms) as HH:MM:SS; negative values count as zero.
     */
    internal fun formatConnectedDurationMs(elapsedMs: Long): String {
        // Worked example: 3,725,000 ms gives 3725 s, which is 1 h, 2 min and 5 s, formatted as
        // 01:02:05. Hours do not wrap at 24, and Locale.US keeps the digits ASCII whatever the
        // device locale.
        val totalSeconds = (elapsedMs.coerceAtLeast(0L) / 1000L)
        val hours = totalSeconds / 3600L
        val minutes = (totalSeconds % 3600L) / 60L
        val seconds = totalSeconds % 60L
        return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds)
    }

    /**
     * Pure formatting helper for the rich notification body. The proxy-IP line
     * is rendered through [ConnectionInfoDisplay.maskProxyIp], which masks the
     * IP unless [NotificationConnectionState.showProxyIp] is true.
     *
     * Layout:
     * line 1: "Connected HH:MM:SS · Ping 42 ms"  (status line, omitted when both values are unknown)
     * line 2: "IP: <ip> · STUN available 14 ms"  (proxy IP + connectivity)
     * line 3: "↓ 14.2 MB/s · ↑ 3.1 MB/s"          (current downlink/uplink speed)
     *
     * Line 3 is omitted when [speedLines] is blank.
     */
    internal fun buildRichNotificationText(
        state: NotificationConnectionState,
        pingText: String?,
        stunRttText: String?,
        speedLines: String,
        durationText: String?,
        connectedLabel: String,
        pingLabel: String,
        stunLabel: String,
        availableLabel: String,
        unavailableLabel: String,
        proxyIpLabel: String,
    ): String {
        // All labels arrive as arguments, so this function does no resource lookup and needs no
        // service.
        val lines = mutableListOf<String>()

        // Line 1: Status row — connected duration + ping.
        val statusLine = StringBuilder()
        if (durationText != null) {
            statusLine.append("$connectedLabel $durationText")
        }
        if (pingText != null) {
            if (statusLine.isNotEmpty()) statusLine.append(" · ")
            statusLine.append("$pingLabel $pingText")
        }
        // When both duration and ping are null, the status line is dropped and the IP line becomes
        // the first line.
        if (statusLine.isNotEmpty()) {
            lines.add(statusLine.toString())
        }

        // Line 2: Endpoint row — proxy IP + STUN status (with RTT when available).
        val ipLine = StringBuilder()
        // The IP line is always present; the masking helper decides what appears when the IP is
        // unknown or hidden.
        val maskedIp = ConnectionInfoDisplay.maskProxyIp(state.proxyIp, state.showProxyIp)
        ipLine.append("$proxyIpLabel: $maskedIp")
        val stun = state.stunAvailable
        if (stun != null) {
            ipLine.append(" · $stunLabel ${if (stun) availableLabel else unavailableLabel}")
            // The RTT is appended only when STUN is available, so an unavailable result never
            // shows a time even if one was recorded.
            if (stun && stunRttText != null) ipLine.append(" · $stunRttText")
        }
        lines.add(ipLine.toString())

        // Line 3+: Speed lines (pre-formatted).
        val speedLinesTrimmed = speedLines.trimEnd()
        if (speedLinesTrimmed.isNotEmpty()) {
            lines.add(speedLinesTrimmed)
        }

        return lines.joinToString("\n")
    }

    /**
     * Builds the rich notification body from a connection-state snapshot + speed lines.
     */
    private fun buildRichNotificationTextFromState(
        state: NotificationConnectionState,
        speedLines: String,
    ): String? {
        val service = getService() ?: return null
        // Ping and STUN RTT are both formatted with the same delay string resource.
        val pingText = state.pingMillis?.let {
            service.getString(R.string.server_test_delay_value, it)
        }
        val stunRttText = state.stunRttMillis?.let {
            service.getString(R.string.server_test_delay_value, it)
        }
        // A zero start time means no session start was recorded, and the duration text is dropped.
        val durationText = if (connectedSinceMs > 0L) {
            formatConnectedDurationMs(System.currentTimeMillis() - connectedSinceMs)
        } else {
            null
        }
        return buildRichNotificationText(
            state = state,
            pingText = pingText,
            stunRttText = stunRttText,
            speedLines = speedLines,
            durationText = durationText,
            connectedLabel = service.getString(R.string.manvpn_connected),
            pingLabel = service.getString(R.string.manvpn_ping),
            stunLabel = service.getString(R.string.manvpn_udp_stun),
            availableLabel = service.getString(R.string.manvpn_stun_available),
            unavailableLabel = service.getString(R.string.manvpn_stun_unavailable),
            proxyIpLabel = service.getString(R.string.manvpn_proxy_ip),
        )
    }

    /**
     * Refreshes the cached connection state, throttling expensive calls.
     * - Ping: every [PING_REFRESH_INTERVAL_MS] (30s)
     * - STUN + IP: every [ENDPOINT_REFRESH_INTERVAL_MS] (60s)
     */
    private fun CoroutineScope.refreshConnectionState(now: Long) {
        // Starts from the cached snapshot, so fields not refreshed on this tick keep their
        // previous values.
        var state = lastConnectionState ?: NotificationConnectionState()
        // Always read the persisted visibility flag first so the builder render reads
        // the freshest value even if a throttled branch below short-circuits.
        state = state.copy(
            showProxyIp = MmkvManager.decodeSettingsBool("pref_show_proxy_ip", false)
        )

        // Example with 3 s ticks after a reset: the first tick at time T passes both checks. Ping
        // next runs on the first tick at least 30 s after T, and the IP and STUN checks on the
        // first tick at least 60 s after T.
        if (now - lastPingRefreshMs >= PING_REFRESH_INTERVAL_MS) {
            // The timestamp is set before measuring, so even a negative result waits a full
            // interval before the next attempt.
            lastPingRefreshMs = now
            val delay = CoreServiceManager.measureDelayDirect()
            // A negative result leaves the previous ping in place rather than clearing it.
            if (delay >= 0) {
                state = state.copy(pingMillis = delay)
            }
        }

        if (now - lastEndpointRefreshMs >= ENDPOINT_REFRESH_INTERVAL_MS) {
            lastEndpointRefreshMs = now

            // The two checks are wrapped separately, so a failing IP lookup does not skip the STUN
            // check. A failure keeps the earlier values for that check.
            try {
                val info = SpeedtestManager.getRemoteIPInfo()
                if (info != null) {
                    // A null address keeps the last known IP.
                    state = state.copy(proxyIp = info.ipAddress ?: state.proxyIp)
                }
            } catch (e: Exception) {
                LogUtil.e("com.manvpn.android", "Failed to refresh proxy IP for notification", e)
            }

            try {
                val stun = SpeedtestManager.checkUdpStun()
                state = state.copy(
                    stunAvailable = stun.available,
                    stunRttMillis = stun.rttMillis,
                )
            } catch (e: Exception) {
                LogUtil.e("com.manvpn.android", "Failed to check UDP (STUN) for notification", e)
            }
        }

        // Stored even when nothing was measured, because the visibility flag read above may have
        // changed. A loop cancelled during the checks stores nothing into the next session.
        if (isActive) lastConnectionState = state
    }

    /**
     * Runs a single speed notification update tick.
     * 执行一次速度通知更新。
     *
     * @param lastZeroSpeed Whether the last tick had zero speed.
     * @return Whether this tick also had zero speed.
     */
    private fun CoroutineScope.updateSpeedNotificationOnce(lastZeroSpeed: Boolean): Boolean {
        val now = System.currentTimeMillis()
        val elapsed = now - lastQueryTime
        // A tick that comes too soon after the previous query is skipped, so the division below
        // never uses a tiny interval. The zero-speed flag is passed through unchanged.
        if (elapsed < QUERY_INTERVAL_MS) {
            LogUtil.w(
                "com.manvpn.android",
                "Query interval too short: ${elapsed}ms, skipping"
            )
            lastQueryTime = now
            return lastZeroSpeed
        }

        // Each stat value is taken as the bytes counted over this interval. For example, 3000 ms
        // elapsed gives 3.0 s, so 3,000,000 proxy downlink bytes become 1,000,000 bytes per
        // second.
        val seconds = elapsed / 1000.0

        var proxyUplink = 0L
        var proxyDownlink = 0L
        var directUplink = 0L
        var directDownlink = 0L

        // Outbound stats are split by tag: direct counts as direct traffic, block is ignored, and
        // every other tag adds to the proxy totals. Directions other than uplink and downlink are
        // ignored.
        for (item in CoreServiceManager.queryAllOutboundTrafficStats()) {
            if (item.tag == "direct") {
                when (item.direction) {
                    "uplink" -> directUplink += item.value
                    "downlink" -> directDownlink += item.value
                }
            } else if (item.tag != "block") {
                when (item.direction) {
                    "uplink" -> proxyUplink += item.value
                    "downlink" -> proxyDownlink += item.value
                }
            }
        }
        val proxyTotal = proxyUplink + proxyDownlink
        val directTotal = directUplink + directDownlink
        // Idle means no bytes at all on proxy or direct outbounds during this tick.
        val isZeroSpeed = proxyTotal + directTotal == 0L

        // Refresh ping/STUN/IP on their own throttles, then build the rich body.
        refreshConnectionState(now)
        // Cancelled during the checks: the session is over, so nothing is cached or posted.
        if (!isActive) return lastZeroSpeed

        // Only proxy traffic appears in the speed line; direct traffic only affects the icon.
        val speedLines = buildProxySpeedLine(
            uplink = proxyUplink / seconds,
            downlink = proxyDownlink / seconds,
        )
        // Cached before posting so that refreshNotification can redraw the same body and icon
        // later.
        lastSpeedLines = speedLines
        lastProxyTotal = proxyTotal
        lastDirectTotal = directTotal

        val state = lastConnectionState ?: NotificationConnectionState()
        val richText = buildRichNotificationTextFromState(state, speedLines)

        if (richText != null) {
            // The post is skipped only when this tick and the previous one were both idle and the
            // text is unchanged. The duration advances every second, so the text usually differs
            // while a session start is recorded.
            if (!isZeroSpeed || !lastZeroSpeed || richText != lastRichText) {
                lastRichText = richText
                updateNotification(richText, proxyTotal, directTotal)
            }
        }

        // Uses the time taken at the start of this tick, so the next interval also covers the time
        // spent here on checks and posting.
        lastQueryTime = now
        // The returned flag becomes lastZeroSpeed for the next tick through the loop in
        // startSpeedNotification.
        return isZeroSpeed
    }
}
