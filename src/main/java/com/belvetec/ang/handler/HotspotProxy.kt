package com.belvetec.ang.handler

import java.net.URI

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
        modifiedRequestLine = "$method $path $version".trim(),
        restOfHeaders = headerLines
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
