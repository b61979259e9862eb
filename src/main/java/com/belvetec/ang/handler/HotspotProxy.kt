/*
 * The LAN HTTP proxy behind hotspot sharing (HotspotProxy) and its request parsing helpers:
 * CONNECT tunnels, absolute-form HTTP forwarding and upgrade passthrough.
 */
package com.belvetec.ang.handler

import com.belvetec.ang.util.LogUtil
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.net.URI
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select

/**
 * Parses the first HTTP request line in an incoming hotspot proxy connection.
 *
 * Supports absolute-form HTTP requests and CONNECT requests.
 */
internal fun parseProxyRequest(requestLine: String, headerLines: List<String>): ParsedProxyRequest {
    // The line is split on single spaces, so the target is the second token and the version is
    // optional; fewer than two tokens is unsupported.
    val parts = requestLine.trim().split(" ")
    if (parts.size < 2) return ParsedProxyRequest.Unsupported

    // The method is uppercased, so "connect" is recognised and the rewritten line carries the
    // uppercase method.
    val method = parts[0].uppercase()
    val target = parts[1]
    val version = parts.getOrElse(2) { "" }

    if (method == "CONNECT") {
        // Example: "CONNECT example.com:443 HTTP/1.1" yields Connect(example.com, 443); a missing
        // colon or a non-numeric port makes splitHostPort return null.
        val (host, port) = splitHostPort(target) ?: return ParsedProxyRequest.Unsupported
        // Rejects an empty host such as ":443" and zero or negative ports, which splitHostPort
        // lets through.
        if (host.isBlank() || port <= 0) return ParsedProxyRequest.Unsupported
        return ParsedProxyRequest.Connect(host, port)
    }

    if (!target.startsWith("http://", ignoreCase = true)) return ParsedProxyRequest.Unsupported

    val uri = try {
        URI(target)
    } catch (_: Exception) {
        return ParsedProxyRequest.Unsupported
    }

    // URI parsing can succeed without a server-based host, so a null host is also unsupported.
    val host = uri.host ?: return ParsedProxyRequest.Unsupported
    val port = if (uri.port != -1) uri.port else 80
    val path = buildString {
        append(uri.rawPath.takeUnless { it.isNullOrBlank() } ?: "/")
        if (uri.rawQuery != null) {
            append("?")
            append(uri.rawQuery)
        }
    }

    // trim removes the trailing space when no version was given; header lines are passed on
    // untouched.
    return ParsedProxyRequest.Http(
        host = host,
        port = port,
        originFormRequestLine = "$method $path $version".trim(),
        headerLines = headerLines
    )
}

/**
 * Splits "host:port" or "[ipv6]:port" into (host, port).
 */
internal fun splitHostPort(target: String): Pair<String, Int>? {
    val host: String
    val portText: String

    // Brackets are removed from IPv6 literals, so "[::1]:443" gives ("::1", 443); anything but a
    // colon right after ']' is rejected.
    if (target.startsWith("[")) {
        val close = target.indexOf(']')
        if (close == -1) return null
        host = target.substring(1, close)
        val rest = target.substring(close + 1)
        if (!rest.startsWith(":")) return null
        portText = rest.substring(1)
    } else {
        // Without brackets the last colon splits the text, so the host keeps any earlier colons.
        val colon = target.lastIndexOf(':')
        if (colon == -1) return null
        host = target.substring(0, colon)
        portText = target.substring(colon + 1)
    }

    // The port only has to parse as an Int, so negative values pass through here.
    val port = portText.toIntOrNull() ?: return null
    return host to port
}

/**
 * Whether the headers contain an `Upgrade` header and a `Connection` header
 * listing `upgrade` (e.g. WebSocket upgrade).
 */
internal fun isUpgradeRequest(headerLines: List<String>): Boolean {
    // A header name is the text before the first colon, trimmed and compared ignoring case.
    val hasUpgrade = headerLines.any { it.substringBefore(':').trim().equals("Upgrade", true) }
    if (!hasUpgrade) return false
    // Connection is read as a comma-separated list, so "keep-alive, Upgrade" matches.
    return headerLines.any { line ->
        line.substringBefore(':').trim().equals("Connection", true) &&
                line.substringAfter(':').split(',').any { it.trim().equals("upgrade", true) }
    }
}


class HotspotProxy {

    private var serverSocket: ServerSocket? = null
    private var acceptJob: Job? = null
    private val clients = Collections.synchronizedSet(mutableSetOf<Socket>())

    val port: Int
        get() = serverSocket?.localPort ?: -1

    val isRunning: Boolean
        get() = serverSocket?.isClosed == false

    /**
     * Start the proxy listener on all interfaces.
     *
     * @return the bound port, which is an ephemeral one if [DEFAULT_PORT]
     * was unavailable.
     */
    fun start(scope: CoroutineScope): Int {
        if (isRunning) return port

        val socket = try {
            bindSocket(DEFAULT_PORT)
        } catch (e: BindException) {
            // Port taken: fall back to an OS-assigned ephemeral port.
            LogUtil.w("com.manvpn.android", "Hotspot: proxy port $DEFAULT_PORT is taken, using an ephemeral port")
            bindSocket(0)
        }

        serverSocket = socket
        acceptJob = scope.launch(Dispatchers.IO) {
            while (isActive) {
                try {
                    val client = socket.accept()
                    launch(Dispatchers.IO) { handleClient(client) }
                } catch (_: SocketException) {
                    // The listener socket was closed (e.g. by stop()) — exit
                    // the accept loop without logging an error.
                    break
                } catch (e: Exception) {
                    LogUtil.e("com.manvpn.android", "Hotspot: proxy accept failed", e)
                }
            }
        }

        return socket.localPort
    }

    fun stop() {
        runCatching { serverSocket?.close() }
        serverSocket = null

        acceptJob?.cancel()
        acceptJob = null

        // Snapshot before iterating: client handlers remove their sockets
        // from `clients` concurrently.
        val snapshot = synchronized(clients) { clients.toList() }
        snapshot.forEach { runCatching { it.close() } }
        clients.clear()
    }

    private fun bindSocket(port: Int): ServerSocket {
        val socket = ServerSocket()
        socket.reuseAddress = true
        socket.bind(InetSocketAddress("0.0.0.0", port))
        return socket
    }

    private suspend fun handleClient(client: Socket) {
        clients.add(client)
        try {
            val clientInput = BufferedInputStream(client.getInputStream())
            val headerBlock = readHeaderBlock(clientInput) ?: return
            val headerText = String(headerBlock, Charsets.ISO_8859_1)
            // Drop the blank line that ends the block, so it is not forwarded as a header.
            val lines = headerText.removeSuffix("\r\n\r\n").split("\r\n")
            val requestLine = lines.firstOrNull().orEmpty()
            val headerLines = lines.drop(1)

            when (val parsed = parseProxyRequest(requestLine, headerLines)) {
                is ParsedProxyRequest.Connect -> handleConnect(client, clientInput, parsed)
                is ParsedProxyRequest.Http -> handleHttp(client, clientInput, parsed)
                ParsedProxyRequest.Unsupported -> sendSimpleResponse(
                    client,
                    "HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                )
            }
        } catch (e: Exception) {
            LogUtil.e("com.manvpn.android", "Hotspot: proxy request failed", e)
        } finally {
            clients.remove(client)
            runCatching { client.close() }
        }
    }

    private suspend fun handleConnect(
        client: Socket,
        clientInput: InputStream,
        parsed: ParsedProxyRequest.Connect
    ) {
        val target = dial(parsed.host, parsed.port)
        if (target == null) {
            sendSimpleResponse(client, "HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n")
            return
        }
        try {
            sendSimpleResponse(client, "HTTP/1.1 200 Connection Established\r\n\r\n")
            pipeBidirectional(
                clientIn = clientInput,
                clientOut = client.getOutputStream(),
                targetIn = target.getInputStream(),
                targetOut = target.getOutputStream(),
                closeBoth = { runCatching { client.close() }; runCatching { target.close() } }
            )
        } finally {
            runCatching { target.close() }
        }
    }

    private suspend fun handleHttp(
        client: Socket,
        clientInput: InputStream,
        parsed: ParsedProxyRequest.Http
    ) {
        // Strip proxy-only headers, but keep Content-Length so the body can be
        // copied through with an exact length. Chunked transfer-encoding is
        // rejected rather than proxied.
        val filteredHeaders = parsed.headerLines.filter { line ->
            val name = line.substringBefore(':').trim()
            !name.equals("Proxy-Connection", ignoreCase = true) &&
                !name.equals("Proxy-Authorization", ignoreCase = true)
        }
        val isUpgrade = isUpgradeRequest(filteredHeaders)

        val contentLength = filteredHeaders
            .firstOrNull { it.substringBefore(':').trim().equals("Content-Length", ignoreCase = true) }
            ?.substringAfter(':')?.trim()
            ?.toLongOrNull()
        // Chunked bodies are only rejected on ordinary (non-upgrade) requests.
        val usesChunkedEncoding = !isUpgrade && filteredHeaders.any {
            it.substringBefore(':').trim().equals("Transfer-Encoding", ignoreCase = true) &&
                it.substringAfter(':').contains("chunked", ignoreCase = true)
        }

        if (usesChunkedEncoding) {
            sendSimpleResponse(
                client,
                "HTTP/1.1 501 Not Implemented\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
            )
            return
        }

        val target = dial(parsed.host, parsed.port)
        if (target == null) {
            sendSimpleResponse(client, "HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n")
            return
        }
        try {
            if (isUpgrade) {
                // Forward the headers verbatim (Connection/Upgrade included),
                // then pipe bidirectionally like CONNECT.
                val targetOut = target.getOutputStream()
                val requestText = buildString {
                    append(parsed.originFormRequestLine).append("\r\n")
                    filteredHeaders.forEach { append(it).append("\r\n") }
                    append("\r\n")
                }
                targetOut.write(requestText.toByteArray(Charsets.ISO_8859_1))
                targetOut.flush()
                pipeBidirectional(
                    clientIn = clientInput,
                    clientOut = client.getOutputStream(),
                    targetIn = target.getInputStream(),
                    targetOut = target.getOutputStream(),
                    closeBoth = { runCatching { client.close() }; runCatching { target.close() } }
                )
            } else {
                val targetOut = target.getOutputStream()
                val requestText = buildString {
                    append(parsed.originFormRequestLine).append("\r\n")
                    filteredHeaders.forEach {
                        if (!it.substringBefore(':').trim().equals("Connection", true)) {
                            append(it).append("\r\n")
                        }
                    }
                    append("Connection: close\r\n\r\n")
                }
                targetOut.write(requestText.toByteArray(Charsets.ISO_8859_1))
                if (contentLength != null && contentLength > 0) {
                    copyExact(clientInput, targetOut, contentLength)
                }
                targetOut.flush()
                copyStream(target.getInputStream(), client.getOutputStream())
                runCatching { client.shutdownOutput() }
            }
        } finally {
            runCatching { target.close() }
        }
    }

    private fun dial(host: String, port: Int): Socket? {
        return try {
            // Resolve once and connect to that exact address, so the
            // destination that is checked is the one that is dialled.
            val address = InetAddress.getByName(host)
            if (address.isLoopbackAddress || address.isAnyLocalAddress) {
                LogUtil.w("com.manvpn.android", "Hotspot: proxy refused a device-local destination")
                return null
            }
            Socket().apply {
                connect(InetSocketAddress(address, port), CONNECT_TIMEOUT_MS)
            }
        } catch (e: Exception) {
            LogUtil.e("com.manvpn.android", "Hotspot: proxy dial failed", e)
            null
        }
    }

    /**
     * Shuffles bytes in both directions concurrently until either side hits
     * EOF or an IOException, at which point everything is torn down.
     */
    private suspend fun pipeBidirectional(
        clientIn: InputStream,
        clientOut: OutputStream,
        targetIn: InputStream,
        targetOut: OutputStream,
        closeBoth: () -> Unit
    ) {
        coroutineScope {
            val up = async(Dispatchers.IO) { copyStream(clientIn, targetOut) }
            val down = async(Dispatchers.IO) { copyStream(targetIn, clientOut) }
            select<Unit> {
                up.onAwait { }
                down.onAwait { }
            }
            closeBoth()
        }
    }

    private fun copyStream(input: InputStream, output: OutputStream) {
        val buffer = ByteArray(BUFFER_SIZE)
        try {
            while (true) {
                val read = input.read(buffer)
                if (read == -1) break
                output.write(buffer, 0, read)
                output.flush()
            }
        } catch (_: IOException) {
            // Either side hanging up (or a socket closed out from under a
            // blocked read on the peer side) ends the copy — not an error.
        }
    }

    private fun copyExact(input: InputStream, output: OutputStream, bytes: Long) {
        val buffer = ByteArray(BUFFER_SIZE)
        var remaining = bytes
        while (remaining > 0) {
            val read = input.read(buffer, 0, minOf(buffer.size.toLong(), remaining).toInt())
            if (read == -1) break
            output.write(buffer, 0, read)
            remaining -= read
        }
    }

    /** Reads the raw header block (through the terminating blank line) without any body. */
    private fun readHeaderBlock(input: BufferedInputStream): ByteArray? {
        val out = ByteArrayOutputStream()
        val window = ArrayDeque<Byte>()
        while (out.size() < MAX_HEADER_BYTES) {
            val b = input.read()
            if (b == -1) return null
            out.write(b)
            window.addLast(b.toByte())
            if (window.size > 4) window.removeFirst()
            if (window.size == 4 && window[0] == '\r'.code.toByte() &&
                window[1] == '\n'.code.toByte() &&
                window[2] == '\r'.code.toByte() &&
                window[3] == '\n'.code.toByte()
            ) {
                return out.toByteArray()
            }
        }
        return null
    }

    private fun sendSimpleResponse(client: Socket, text: String) {
        runCatching {
            client.getOutputStream().write(text.toByteArray(Charsets.ISO_8859_1))
            client.getOutputStream().flush()
        }
    }

    companion object {
        const val DEFAULT_PORT = 18080
        private const val BUFFER_SIZE = 8192
        private const val MAX_HEADER_BYTES = 32 * 1024
        private const val CONNECT_TIMEOUT_MS = 15000
    }
}
