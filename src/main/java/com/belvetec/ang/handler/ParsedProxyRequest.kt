/*
 * Sealed result of parsing a proxy request: CONNECT target, plain HTTP request, or unsupported.
 */
package com.belvetec.ang.handler

internal sealed interface ParsedProxyRequest {
    data class Connect(
        val host: String,
        val port: Int
    ) : ParsedProxyRequest

    data class Http(
        val host: String,
        val port: Int,
        val originFormRequestLine: String,
        val headerLines: List<String>
    ) : ParsedProxyRequest

    /**
     * One shared instance, so all unsupported results compare equal.
     */
    data object Unsupported : ParsedProxyRequest
}
