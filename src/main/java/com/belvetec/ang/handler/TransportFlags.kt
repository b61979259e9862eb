/*
 * Boolean flags for the transports of the active network: Wi-Fi, cellular and VPN.
 */
package com.belvetec.ang.handler

data class TransportFlags(
    val wifi: Boolean,
    val mobile: Boolean,
    val vpn: Boolean
)
