/*
 * Upstream (VPN and internet) networks that the hotspot proxy must never be exposed on, as read
 * from ConnectivityManager by HotspotManager.upstreamExclusions.
 */
package com.belvetec.ang.handler

data class TetherExclusions(
    /** Lower-case names of the upstream interfaces. */
    val interfaceNames: Set<String> = emptySet(),
    /** Addresses held by the upstream interfaces. */
    val addresses: Set<String> = emptySet(),
    /**
     * True when the upstream networks could be read, so a plain `wlan0` that is not among them may
     * be taken as the hotspot interface.
     */
    val known: Boolean = false
)
