/*
 * Rules of the notification's text builders (line omission, masking, duration and speed
 * formats) and the quiet failures of the delay, IP and STUN checks.
 */
package com.belvetec.ang.handler

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.belvetec.ang.core.CoreServiceManager
import com.belvetec.ang.extension.toSpeedString
import com.belvetec.ang.handler.NotificationManager.NotificationConnectionState
import com.sun.net.httpserver.HttpServer
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class NotificationTextTest {
    /**
     * Fixed labels and values. "14 ms" is the STUN time, which appears only when STUN is
     * available.
     */
    private fun body(
        state: NotificationConnectionState,
        ping: String? = "42 ms",
        speed: String = "↓ 1 B/s · ↑ 2 B/s\n",
        duration: String? = "00:01:00",
    ) = NotificationManager.buildRichNotificationText(
        state, ping, "14 ms", speed, duration, "Connected", "Ping", "STUN", "ok", "down", "IP"
    )

    @Test
    fun textBuilders() {
        with(NotificationManager) {
            // 3,725,000 ms is 3,725 s, which is 1 h 2 min 5 s. A negative value clamps to zero,
            // and hours do not wrap at 24 or 99.
            assertEquals("01:02:05", formatConnectedDurationMs(3_725_000))
            assertEquals("00:00:00", formatConnectedDurationMs(-5))
            assertEquals("100:00:00", formatConnectedDurationMs(360_000_000))
            // Download first, rates truncated, 1024-based units.
            assertEquals("↓ 1023 B/s · ↑ 1.5 KB/s", buildProxySpeedLine(1536.9, 1023.9))
        }
        // 14.2 MiB/s is shown with one decimal place and 1024-based units.
        assertEquals("14.2 MB/s", (14.2 * 1024 * 1024).toLong().toSpeedString())

        // Duration and ping share the first line. The IP is masked to its first octet, with STUN
        // ok and its time after it, and the trailing newline of the speed line is dropped.
        assertEquals(
            "Connected 00:01:00 · Ping 42 ms\nIP: 203.*.*.* · STUN ok · 14 ms\n↓ 1 B/s · ↑ 2 B/s",
            body(NotificationConnectionState(proxyIp = "203.0.113.7", stunAvailable = true))
        )
        // Shown IP in full; unknown STUN leaves no STUN part; no duration leaves ping alone.
        assertEquals(
            "Ping 42 ms\nIP: 203.0.113.7",
            body(NotificationConnectionState(proxyIp = "203.0.113.7", showProxyIp = true), speed = " ", duration = null)
        )
        // No duration and no ping: the IP line comes first; unavailable STUN shows no time.
        assertEquals(
            "IP: — · STUN down\n↓ 1 B/s · ↑ 2 B/s",
            body(NotificationConnectionState(stunAvailable = false, stunRttMillis = 9), ping = null, duration = null)
        )
        // An IPv6 address is masked after its first group. An empty speed adds no third line, and
        // a STUN state that is not set adds no STUN part.
        assertEquals(
            "Connected 00:01:00\nIP: 2001:****",
            body(NotificationConnectionState(proxyIp = "2001:db8::1"), ping = null, speed = "")
        )
    }

    @Test
    fun checksFailQuietly() {
        // Answers every path with status 500 and no body, because a length of -1 means no body.
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { it.sendResponseHeaders(500, -1); it.close() }
            start()
        }
        // A bound UDP socket that never replies, so the STUN request goes unanswered.
        val silent = DatagramSocket(0, InetAddress.getByName("127.0.0.1"))
        try {
            val url = "http://127.0.0.1:${http.address.port}/"
            MmkvManager.encodeSettings("pref_delay_test_url", url)
            MmkvManager.encodeSettings("pref_ip_api_url", url)
            // Both setting keys point at the 500 server. The delay check gives -1 and the IP
            // lookup gives null, with no exception in either case.
            assertEquals(-1L, CoreServiceManager.measureDelayDirect())
            assertNull(SpeedtestManager.getRemoteIPInfo())
            SpeedtestManager.stunServer = "127.0.0.1:${silent.localPort}"
            // With no reply from the STUN server, the result is StunResult(false) and no exception
            // is thrown.
            assertEquals(SpeedtestManager.StunResult(false), SpeedtestManager.checkUdpStun())
        } finally {
            // Shuts down the HTTP server and the UDP socket even when an assertion failed.
            http.stop(0)
            silent.close()
        }
    }
}
