/*
 * The LAN proxy behind hotspot sharing. The relay test makes its own network: a namespace holding a
 * small HTTP server at 10.213.0.2, joined by a veth pair whose host end "usb213" (10.213.0.1) looks
 * like a USB tether interface, so HotspotManager's USB sharing shows that address. Needs root,
 * iproute2 and python3 (as on CI).
 */
package com.belvetec.ang.handler

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.net.Socket
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class HotspotProxyTest {

    /** Sends [request] as written and reads the answer until the proxy closes the connection. */
    private fun exchange(address: String, request: String): String =
        Socket(address.substringBeforeLast(":"), address.substringAfterLast(":").toInt()).use { s ->
            s.soTimeout = 10_000
            // ISO-8859-1 maps each character to one byte and back, so requests and answers pass
            // through unchanged byte for byte.
            s.getOutputStream().write(request.toByteArray(Charsets.ISO_8859_1))
            // readBytes reads until end of stream, so this returns only after the peer closes. A
            // proxy that never closes fails with a timeout after 10 seconds.
            String(s.getInputStream().readBytes(), Charsets.ISO_8859_1)
        }

    /**
     * Merges stderr into stdout and reads all output, so the output can go into the error message.
     * With check = false the exit code is ignored, which suits cleanup of things that may not
     * exist.
     */
    private fun run(vararg cmd: String, check: Boolean = true) {
        val p = ProcessBuilder(*cmd).redirectErrorStream(true).start()
        val out = p.inputStream.bufferedReader().readText()
        if (check && p.waitFor() != 0) throw AssertionError("${cmd.joinToString(" ")}: $out")
    }

    /**
     * Removes leftovers from an earlier run. Deleting the host end of a veth pair also removes its
     * peer, and deleting the namespace removes what it holds. Both commands may fail when nothing
     * exists.
     */
    private fun cleanNetwork() {
        run("ip", "link", "del", "usb213", check = false)
        run("ip", "netns", "del", "hsp213", check = false)
    }

    @Test
    fun usbSharingRelaysToAHostBehindTheTether() {
        // Cleans up first, so that a run stopped before its finally block does not make the
        // namespace or link creation fail.
        cleanNetwork()
        var server: Process? = null
        try {
            run("ip", "netns", "add", "hsp213")
            // usb213 stays on the host, and its peer usb213p is moved into the namespace on the
            // next line.
            run("ip", "link", "add", "usb213", "type", "veth", "peer", "name", "usb213p")
            run("ip", "link", "set", "usb213p", "netns", "hsp213")
            run("ip", "addr", "add", "10.213.0.1/24", "dev", "usb213")
            run("ip", "link", "set", "usb213", "up")
            run("ip", "-n", "hsp213", "addr", "add", "10.213.0.2/24", "dev", "usb213p")
            run("ip", "-n", "hsp213", "link", "set", "usb213p", "up")
            server = ProcessBuilder("ip", "netns", "exec", "hsp213", "python3", "-c", SERVER)
                .redirectErrorStream(true).start()
            // Starting the process does not wait for the server to bind. The loop tries a TCP
            // connect every 100 ms and fails the test after 10 seconds.
            val deadline = System.currentTimeMillis() + 10_000
            while (runCatching { Socket("10.213.0.2", 8213).close() }.isFailure) {
                assertTrue("test server did not start", System.currentTimeMillis() < deadline)
                Thread.sleep(100)
            }

            // Marks the VPN as running and selects USB mode before sharing starts, so the proxy is
            // set up for USB tethering.
            HotspotManager.setVpnRunning(true)
            HotspotManager.setMode(HotspotManager.Mode.USB)
            HotspotManager.startSharing(ApplicationProvider.getApplicationContext())
            // startSharing can return while the state is still STARTING. The loop waits up to 10
            // seconds in 50 ms steps for it to leave STARTING, and the next lines require ON.
            val until = System.currentTimeMillis() + 10_000
            while (HotspotManager.state.value.sharing == HotspotManager.Sharing.STARTING &&
                System.currentTimeMillis() < until
            ) Thread.sleep(50)
            val state = HotspotManager.state.value
            assertEquals(HotspotManager.Sharing.ON, state.sharing)
            assertTrue(state.usbTetheringOn)
            val proxy = state.proxyAddress!!
            // The proxy address must be on usb213's address, which shows that the fake tether
            // interface was chosen.
            assertTrue(proxy, proxy.startsWith("10.213.0.1:"))

            // Sends CONNECT and the tunneled GET in a single write. The reply must hold both the
            // proxy's 200 and the server's echo of the GET, so bytes that follow the CONNECT
            // header block have to reach the target.
            val tunnel = exchange(
                proxy,
                "CONNECT 10.213.0.2:8213 HTTP/1.1\r\nHost: 10.213.0.2:8213\r\n\r\n" +
                    "GET /tunnel HTTP/1.1\r\nHost: x\r\nConnection: close\r\n\r\n"
            )
            assertTrue(tunnel, tunnel.startsWith("HTTP/1.1 200 Connection Established\r\n\r\n"))
            assertTrue(tunnel, tunnel.contains("GET /tunnel"))

            // Absolute form becomes origin form; proxy headers go, Connection: close is added, the
            // body is copied by its Content-Length.
            val post = exchange(
                proxy,
                "POST http://10.213.0.2:8213/form?a=1 HTTP/1.1\r\nHost: 10.213.0.2:8213\r\n" +
                    "Proxy-Connection: keep-alive\r\nConnection: keep-alive\r\nContent-Length: 5\r\n\r\nhello"
            )
            assertTrue(post, post.startsWith("HTTP/1.1 200"))
            // The echo server starts its body with the command, the path and a newline, so this
            // line shows that the absolute URL was cut down to its path and query.
            assertTrue(post, post.contains("POST /form?a=1\n"))
            assertTrue(post, post.contains("Connection: close") && post.endsWith("hello"))
            // Neither the Proxy-Connection header nor any keep-alive value may reach the server.
            assertFalse(post, post.contains("Proxy-Connection") || post.contains("keep-alive"))

            val get = exchange(proxy, "GET http://10.213.0.2:8213/plain HTTP/1.1\r\nHost: 10.213.0.2:8213\r\n\r\n")
            assertTrue(get, get.startsWith("HTTP/1.1 200") && get.contains("GET /plain\n"))

            // An upgrade keeps its headers and turns into a two-way pipe.
            val upgrade = exchange(
                proxy,
                "GET http://10.213.0.2:8213/ws HTTP/1.1\r\nHost: x\r\nConnection: Upgrade\r\nUpgrade: echo\r\n\r\nping\n"
            )
            // The server sends 101, then reads one line after the headers and writes it back. The
            // reply ending in ping shows that bytes flowed both ways after the upgrade.
            assertTrue(upgrade, upgrade.startsWith("HTTP/1.1 101") && upgrade.endsWith("\r\n\r\nping\n"))
        } finally {
            // Puts HotspotManager back to WIFI mode with no VPN running, even when an assertion
            // failed, so later tests in the same process start from that state.
            HotspotManager.stopSharing()
            HotspotManager.setVpnRunning(false)
            HotspotManager.setMode(HotspotManager.Mode.WIFI)
            // Kills the server and waits up to 5 seconds for it to exit before the namespace and
            // link are deleted.
            server?.destroy()
            server?.waitFor(5, TimeUnit.SECONDS)
            cleanNetwork()
        }
    }

    @Test
    fun refusalsAndUnsupportedRequests() {
        // SupervisorJob keeps one failed child from cancelling the others, and Dispatchers.IO
        // suits the blocking socket work.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val proxy = HotspotProxy()
        // start returns the port the proxy listens on, which is reached here over loopback.
        val address = "127.0.0.1:${proxy.start(scope)}"
        try {
            assertTrue(proxy.isRunning)
            // The device itself is never a target.
            assertTrue(exchange(address, "CONNECT 127.0.0.1:${proxy.port} HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 502"))
            assertTrue(exchange(address, "GET http://localhost:1/ HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 502"))
            // A line that is not a request gets 400. So does an origin-form GET, because this
            // proxy takes only absolute URLs for plain HTTP.
            assertTrue(exchange(address, "garbage\r\n\r\n").startsWith("HTTP/1.1 400"))
            assertTrue(exchange(address, "GET /origin-form HTTP/1.1\r\nHost: x\r\n\r\n").startsWith("HTTP/1.1 400"))
            // A request body with chunked transfer encoding is answered with 501.
            val chunked = "POST http://10.213.0.9/ HTTP/1.1\r\nTransfer-Encoding: chunked\r\n\r\n0\r\n\r\n"
            assertTrue(exchange(address, chunked).startsWith("HTTP/1.1 501"))
        } finally {
            // Stops the proxy before the scope is cancelled. isRunning is then checked to be false
            // after the finally block.
            proxy.stop()
            scope.cancel()
        }
        assertFalse(proxy.isRunning)
    }

    /**
     * The handler serves both GET and POST. For an Upgrade header it sends 101 and echoes one
     * line. Otherwise it sends the command, path, headers and Content-Length body back with an
     * exact length.
     */
    private companion object {
        /** HTTP/1.1 keep-alive server echoing the request line, headers and body it got. */
        val SERVER = """
import http.server
class H(http.server.BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    def do_GET(self):
        if self.headers.get("Upgrade"):
            self.send_response(101); self.send_header("Connection", "Upgrade"); self.end_headers()
            self.wfile.flush(); self.wfile.write(self.rfile.readline()); self.close_connection = True
            return
        n = int(self.headers.get("Content-Length", 0))
        body = ("%s %s\n%s" % (self.command, self.path, self.headers)).encode() + self.rfile.read(n)
        self.send_response(200); self.send_header("Content-Length", str(len(body))); self.end_headers()
        self.wfile.write(body)
    do_POST = do_GET
    def log_message(self, *a): pass
http.server.ThreadingHTTPServer(("10.213.0.2", 8213), H).serve_forever()
""".trimIndent()
    }
}
