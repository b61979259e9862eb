/*
 * Runs the proxy core (its stand-in, com.belvetec.ang.corestub.ProxyCore) for the core service,
 * holds a reference to that service while the core runs, and answers the notification's
 * questions: is the core running, the direct delay, and the per-outbound traffic counters.
 */
package com.belvetec.ang.core

import com.belvetec.ang.corestub.ProxyCore
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.service.ServiceControl
import com.belvetec.ang.util.LogUtil
import java.lang.ref.SoftReference
import java.net.HttpURLConnection
import java.net.URL

object CoreServiceManager {
    private const val TAG = "com.manvpn.android"

    /** Used by the delay test when the pref_delay_test_url setting is empty. */
    private const val DEFAULT_DELAY_TEST_URL = "https://www.gstatic.com/generate_204"
    private const val DELAY_TIMEOUT_MS = 5000

    private var serviceControl: SoftReference<ServiceControl>? = null

    /** Bytes counted on one outbound in one direction since the previous query. */
    data class OutboundTrafficStat(val tag: String, val direction: String, val value: Long)

    /** The running core service, or null when none holds the core. */
    fun getServiceControl(): SoftReference<ServiceControl>? = serviceControl

    fun isRunning(): Boolean = ProxyCore.isRunning()

    /**
     * Registers [control] as the running service and starts the core. The reference is kept even
     * when the start fails, so the service can still post and remove its notification; it is
     * dropped by [stopCoreLoop]. Returns whether the core runs.
     */
    fun startCoreLoop(control: ServiceControl): Boolean {
        serviceControl = SoftReference(control)
        return try {
            ProxyCore.start()
            true
        } catch (e: Exception) {
            LogUtil.e(TAG, "Failed to start the core", e)
            false
        }
    }

    /** Stops the core and forgets the service. */
    fun stopCoreLoop() {
        ProxyCore.stop()
        serviceControl = null
    }

    /**
     * Times a GET of the pref_delay_test_url setting (a default URL when empty) made without the
     * proxy. Returns the milliseconds until the response status, or -1 when the request fails or
     * the status is not 2xx.
     */
    fun measureDelayDirect(): Long {
        val url = MmkvManager.decodeSettingsString("pref_delay_test_url")
            .takeUnless { it.isNullOrBlank() } ?: DEFAULT_DELAY_TEST_URL
        var conn: HttpURLConnection? = null
        return try {
            val start = System.currentTimeMillis()
            conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = DELAY_TIMEOUT_MS
            conn.readTimeout = DELAY_TIMEOUT_MS
            conn.useCaches = false
            val code = conn.responseCode
            val elapsed = System.currentTimeMillis() - start
            if (code in 200..299) elapsed else -1L
        } catch (e: Exception) {
            LogUtil.w(TAG, "Delay test to $url failed", e)
            -1L
        } finally {
            conn?.disconnect()
        }
    }

    /** Every outbound counter of the core, each reset by the query. */
    fun queryAllOutboundTrafficStats(): List<OutboundTrafficStat> =
        ProxyCore.queryStats().map { OutboundTrafficStat(it.tag, it.direction, it.value) }
}
