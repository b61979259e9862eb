/*
 * The core service's job (J8): started as a connect starts it, it posts its foreground
 * notification, fills the body from a local delay/IP server and STUN responder, flips the IP line
 * on message 9, restarts on 5, answers 1 and stops on 4 with reply 41.
 */
package com.belvetec.ang.service

import android.app.Application
import android.app.Notification
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.belvetec.ang.R
import com.belvetec.ang.core.LauncherManager
import com.belvetec.ang.corestub.ProxyCore
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SpeedtestManager
import com.belvetec.ang.helper.MessageHelper
import com.sun.net.httpserver.HttpServer
import com.tencent.mmkv.MMKV
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class CoreServiceTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each use re-reads the shadow of the notification manager.
     */
    private val notifications get() = shadowOf(app.getSystemService(android.app.NotificationManager::class.java))
    private lateinit var http: HttpServer
    private lateinit var stun: DatagramSocket

    @Before
    fun servers() {
        http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // Length -1 sends the headers with no body, so the delay probe gets a bare 204.
            createContext("/204") { it.sendResponseHeaders(204, -1); it.close() }
            createContext("/ip") { ex ->
                val body = """{"ip":"203.0.113.7"}""".toByteArray()
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            start()
        }
        // Answers each binding request with a success response carrying the same transaction id.
        stun = DatagramSocket(0, InetAddress.getByName("127.0.0.1"))
        // A daemon thread, so a receive still blocked after the test cannot keep the JVM alive.
        thread(isDaemon = true) {
            val buf = ByteArray(512)
            while (true) {
                val packet = DatagramPacket(buf, buf.size)
                // Closing the socket in stopServers makes receive fail, which ends this loop.
                if (runCatching { stun.receive(packet) }.isFailure) return@thread
                // The reply reuses the receive buffer: the first two bytes become a success
                // response type, and only the 20-byte header goes back.
                buf[0] = 0x01; buf[1] = 0x01
                stun.send(DatagramPacket(buf, 20, packet.socketAddress))
            }
        }
        val base = "http://127.0.0.1:${http.address.port}"
        // Points the delay probe, the IP lookup and the STUN check at the local servers, so no
        // body line needs the network.
        MmkvManager.encodeSettings("pref_delay_test_url", "$base/204")
        MmkvManager.encodeSettings("pref_ip_api_url", "$base/ip")
        SpeedtestManager.stunServer = "127.0.0.1:${stun.localPort}"
    }

    @After
    fun stopServers() {
        http.stop(0)
        stun.close()
    }

    @Test
    fun startFillToggleRestartStop() {
        // Speed display is off before the start, so the first notification can be checked for an
        // empty body.
        MmkvManager.encodeSettings("pref_speed_enabled", false)
        LauncherManager.startService(app)
        // Robolectric only records started services; the recorded intent is replayed through
        // buildService so the service gets what a real start delivers.
        val intent = shadowOf(app).nextStartedService
        assertEquals(CoreService::class.java.name, intent.component?.className)
        val controller = Robolectric.buildService(CoreService::class.java, intent).create().startCommand(0, 0)
        val service = controller.get()
        try {
            // No profile selected: the app name is the title; with speed off no loop fills the body.
            val first = shadowOf(service).lastForegroundNotification
            assertEquals("ManVPN", first.extras.getString(Notification.EXTRA_TITLE))
            assertEquals(R.drawable.ic_stat_name, first.smallIcon.resId)
            // Gives any running loop time to post; with speed off the body must still be absent.
            Thread.sleep(3500)
            assertNull(text())

            // Restart with speed on and a stored profile: its remarks are the title, the loop fills
            // the body.
            MMKV.mmkvWithID("MAIN", MMKV.MULTI_PROCESS_MODE).encode("selected_server", "g1")
            MMKV.mmkvWithID("PROFILE_FULL_CONFIG", MMKV.MULTI_PROCESS_MODE)
                .encode("g1", """{"remarks":"Tokyo 1"}""")
            MmkvManager.encodeSettings("pref_speed_enabled", true)
            // Message 5 restarts the service so it rereads the profile and the speed setting
            // stored just above.
            send(5)
            ProxyCore.record("proxy", "downlink", 60_000)
            ProxyCore.record("proxy", "uplink", 3000)
            ProxyCore.record("direct", "downlink", 100)
            // The body comes from a background loop, so it is polled for up to 10 s.
            val deadline = System.currentTimeMillis() + 10_000
            while (text() == null && System.currentTimeMillis() < deadline) Thread.sleep(100)
            val lines = text()!!.lines()
            assertEquals("Tokyo 1", notification().extras.getString(Notification.EXTRA_TITLE))
            // The clock must read under 10 s, since connect time is expected to count from the
            // restart.
            assertTrue(lines[0], lines[0].matches(Regex("Connected 00:00:0\\d · Ping \\d+ ms")))
            // With show-IP off only the first octet of the served address stays visible.
            assertTrue(lines[1], lines[1].matches(Regex("IP: 203\\.\\*\\.\\*\\.\\* · UDP \\(STUN\\) available · \\d+ ms")))
            assertTrue(lines[2], lines[2].matches(Regex("↓ \\d+\\.\\d KB/s · ↑ \\d+ B/s")))
            // Once a profile is shown, the small icon changes from the app icon checked earlier to
            // the proxy icon.
            assertEquals(R.drawable.ic_stat_proxy, notification().smallIcon.resId)
            assertEquals("Show IP", notification().actions[2].title.toString())

            // Message 9 shows the full address, flips the third action's label and stores the
            // choice.
            send(9)
            assertTrue(text()!!, text()!!.contains("IP: 203.0.113.7 · UDP (STUN) available"))
            assertEquals("Hide IP", notification().actions[2].title.toString())
            assertTrue(MmkvManager.decodeSettingsBool("pref_show_proxy_ip"))

            send(1)
            // Message 4 stops the service: its notification goes away and it stops itself.
            send(4)
            assertTrue(notifications.allNotifications.isEmpty())
            assertTrue(shadowOf(service).isStoppedBySelf)
            send(1)
            // Reads the key of every broadcast on the activity action in send order, so the
            // assertion pins both the count and the order of replies over the whole run.
            val replies = shadowOf(app).broadcastIntents
                .filter { it.action == "com.manvpn.android.action.activity" }
                .map { it.getIntExtra("key", 0) }
            assertEquals(listOf(31, 31, 11, 41, 12), replies)
        } finally {
            // This is in finally so the service and its loop are torn down even when an assertion
            // fails.
            controller.destroy()
        }
    }

    /**
     * Id 1 is the notification id the assertions expect the service to use.
     */
    private fun notification(): Notification = notifications.getNotification(1)

    /**
     * Null when there is no notification or no body yet, which the empty-body check and the
     * polling loop rely on.
     */
    private fun text(): String? = notifications.getNotification(1)?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    private fun send(key: Int) {
        MessageHelper.sendMsg2Service(app, key, "")
        // Idling the main looper makes the service handle the message before the next assertion.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
