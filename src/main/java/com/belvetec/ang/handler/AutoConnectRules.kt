/*
 * The pure rules of mobile-data auto-connect: which transport the device is on (from one network's
 * flags, or from all networks when a VPN sits on top) and what AutoConnectManager should do about it.
 */
package com.belvetec.ang.handler

/**
 * Decides the watcher's action.
 *
 * CONNECT on cellular when the VPN is known to be stopped, auto-connect is enabled, the device is
 * activated, a server is selected and there is no manual override. DISCONNECT on Wi-Fi when the
 * VPN is known to be running and there is no manual override. NONE otherwise; a null [vpnRunning]
 * (state not known yet) never leads to an action.
 */
fun decideAutoConnect(
    transport: ActiveTransport,
    vpnRunning: Boolean?,
    enabled: Boolean,
    activated: Boolean,
    hasServer: Boolean,
    manualOverride: Boolean
): AutoConnectAction {
    if (manualOverride) return AutoConnectAction.NONE
    return when {
        transport == ActiveTransport.CELLULAR && vpnRunning == false &&
            enabled && activated && hasServer -> AutoConnectAction.CONNECT
        transport == ActiveTransport.WIFI && vpnRunning == true -> AutoConnectAction.DISCONNECT
        else -> AutoConnectAction.NONE
    }
}

/**
 * Wi-Fi wins over cellular; a network with neither (Ethernet, or a VPN whose underlying network is
 * not known from these flags) is OTHER.
 */
fun classifyTransport(flags: TransportFlags): ActiveTransport = when {
    flags.wifi -> ActiveTransport.WIFI
    flags.mobile -> ActiveTransport.CELLULAR
    else -> ActiveTransport.OTHER
}

/**
 * Used when the active network is a VPN: the non-VPN networks with internet beneath it decide,
 * Wi-Fi before cellular. With no such network the result is NONE.
 */
internal fun selectActiveTransport(networks: List<NetworkTransportInfo>): ActiveTransport {
    val underlying = networks.filter { !it.isVpn && it.hasInternet }
    if (underlying.isEmpty()) return ActiveTransport.NONE
    return classifyTransport(
        TransportFlags(
            wifi = underlying.any { it.isWifi },
            mobile = underlying.any { it.isCellular },
            vpn = false
        )
    )
}
