/*
 * Boolean flags for a network's Wi-Fi, cellular and VPN transports and internet capability.
 */
package com.belvetec.ang.handler

internal data class NetworkTransportInfo(
    val isWifi: Boolean,
    val isCellular: Boolean,
    val isVpn: Boolean,
    val hasInternet: Boolean
)
