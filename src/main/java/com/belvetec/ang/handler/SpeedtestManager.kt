/*
 * Connection checks shown in the core service's notification: the public IP seen by an IP API
 * (the pref_ip_api_url setting) and whether UDP gets through, by a STUN binding request.
 */
package com.belvetec.ang.handler

import androidx.annotation.VisibleForTesting
import com.belvetec.ang.util.LogUtil
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import java.nio.ByteBuffer
import java.security.SecureRandom
import org.json.JSONObject

object SpeedtestManager {
    private const val TAG = "com.manvpn.android"

    /** Used when the pref_ip_api_url setting is empty; answers JSON with an `ip` field. */
    private const val DEFAULT_IP_API_URL = "https://api.ipify.org?format=json"
    private const val HTTP_TIMEOUT_MS = 5000

    private const val DEFAULT_STUN_SERVER = "stun.l.google.com:19302"
    private const val STUN_TIMEOUT_MS = 3000

    /** RFC 5389 message types and the fixed magic cookie of every STUN header. */
    private const val STUN_BINDING_REQUEST: Short = 0x0001
    private const val STUN_BINDING_SUCCESS: Short = 0x0101
    private const val STUN_MAGIC_COOKIE = 0x2112A442

    /** STUN server as "host:port"; tests point it at a local responder. */
    @VisibleForTesting
    internal var stunServer = DEFAULT_STUN_SERVER

    /** What the IP API said; [ipAddress] is null when the answer had no `ip` field. */
    data class IpInfo(val ipAddress: String?)

    /** Outcome of a STUN check; [rttMillis] is known only when [available]. */
    data class StunResult(val available: Boolean, val rttMillis: Long? = null)

    /**
     * GETs the IP API and reads the `ip` field of its JSON answer. Returns null when the request
     * fails or the status is not 200.
     */
    fun getRemoteIPInfo(): IpInfo? {
        val url = MmkvManager.decodeSettingsString("pref_ip_api_url")
            .takeUnless { it.isNullOrBlank() } ?: DEFAULT_IP_API_URL
        var conn: HttpURLConnection? = null
        return try {
            conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = HTTP_TIMEOUT_MS
            conn.readTimeout = HTTP_TIMEOUT_MS
            if (conn.responseCode != HttpURLConnection.HTTP_OK) return null
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            IpInfo(JSONObject(body).optString("ip").ifEmpty { null })
        } catch (e: Exception) {
            LogUtil.w(TAG, "IP API request to $url failed", e)
            null
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * Sends one RFC 5389 binding request over UDP to the STUN server and waits for the success
     * response carrying the same transaction id. Unavailable when nothing matching arrives in
     * time or the socket fails.
     */
    fun checkUdpStun(): StunResult {
        val host = stunServer.substringBeforeLast(':')
        val port = stunServer.substringAfterLast(':').toInt()
        val transactionId = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val request = ByteBuffer.allocate(20)
            .putShort(STUN_BINDING_REQUEST)
            .putShort(0) // no attributes
            .putInt(STUN_MAGIC_COOKIE)
            .put(transactionId)
            .array()
        return try {
            DatagramSocket().use { socket ->
                socket.soTimeout = STUN_TIMEOUT_MS
                val start = System.currentTimeMillis()
                socket.send(DatagramPacket(request, request.size, InetAddress.getByName(host), port))
                val buffer = ByteArray(512)
                var rtt: Long? = null
                // Stray datagrams are skipped; receive throws SocketTimeoutException once a wait
                // runs out.
                while (rtt == null) {
                    val packet = DatagramPacket(buffer, buffer.size)
                    socket.receive(packet)
                    if (packet.length >= 20 && isBindingSuccess(buffer, transactionId)) {
                        rtt = System.currentTimeMillis() - start
                    }
                }
                StunResult(true, rtt)
            }
        } catch (e: IOException) {
            LogUtil.w(TAG, "STUN check via $stunServer failed", e)
            StunResult(false)
        }
    }

    /** Whether [message] is a binding success response for [transactionId]. */
    private fun isBindingSuccess(message: ByteArray, transactionId: ByteArray): Boolean {
        val header = ByteBuffer.wrap(message, 0, 20)
        if (header.short != STUN_BINDING_SUCCESS) return false
        header.short // message length
        if (header.int != STUN_MAGIC_COOKIE) return false
        return message.copyOfRange(8, 20).contentEquals(transactionId)
    }
}
