/*
 * The hotspot screen's state: a copy of HotspotManager.State plus the proxy address shown in the
 * header, which HotspotViewModel derives from the mode and the detected tether addresses.
 */
package com.belvetec.ang.ui.main

import com.belvetec.ang.handler.HotspotManager
import com.belvetec.ang.handler.fixedProxyAddress

data class HotspotUiState(
    val mode: HotspotManager.Mode = HotspotManager.Mode.WIFI,
    val hotspotType: HotspotManager.HotspotType = HotspotManager.HotspotType.SYSTEM,
    val sharing: HotspotManager.Sharing = HotspotManager.Sharing.OFF,
    val vpnRunning: Boolean = false,
    val ssid: String? = null,
    val password: String? = null,
    /** Address of the running proxy, or null while sharing is not on. */
    val proxyAddress: String? = null,
    /** Detected tether address with the proxy port, or the mode's fixed default. */
    val displayProxyAddress: String = fixedProxyAddress(HotspotManager.Mode.WIFI),
    val usbTetheringOn: Boolean = false,
    /** Error message resource, or null when there is no error. */
    val errorResId: Int? = null
)
