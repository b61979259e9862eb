/*
 * How connection details are shown to the user, e.g. the proxy IP in the notification.
 */
package com.belvetec.ang.util

object ConnectionInfoDisplay {
    /** Shown when the IP is not known yet. */
    private const val UNKNOWN = "—"

    /**
     * The proxy IP as shown: in full when [show], else only its first part (the first octet of
     * an IPv4 address, the first group of an IPv6 address) with the rest starred out.
     */
    fun maskProxyIp(ip: String?, show: Boolean): String {
        if (ip.isNullOrBlank()) return UNKNOWN
        if (show) return ip
        return if (':' in ip) "${ip.substringBefore(':')}:****" else "${ip.substringBefore('.')}.*.*.*"
    }
}
