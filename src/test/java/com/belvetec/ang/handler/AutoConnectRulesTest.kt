/*
 * Tests of the pure auto-connect rules: decideAutoConnect, classifyTransport and
 * selectActiveTransport.
 */
package com.belvetec.ang.handler

import com.belvetec.ang.handler.ActiveTransport.CELLULAR
import com.belvetec.ang.handler.ActiveTransport.NONE
import com.belvetec.ang.handler.ActiveTransport.OTHER
import com.belvetec.ang.handler.ActiveTransport.WIFI
import org.junit.Assert.assertEquals
import org.junit.Test

class AutoConnectRulesTest {

    /**
     * The defaults open every gate: enabled, activated, a server chosen and no manual override.
     * Each case below therefore changes only the argument it tests.
     */
    private fun decide(
        transport: ActiveTransport,
        running: Boolean?,
        enabled: Boolean = true,
        activated: Boolean = true,
        hasServer: Boolean = true,
        manual: Boolean = false
    ) = decideAutoConnect(transport, running, enabled, activated, hasServer, manual)

    @Test
    fun connectNeedsCellularKnownStoppedAndEveryGate() {
        // This is the only combination that connects: the transport is cellular, running is known
        // to be false and all gates are open.
        assertEquals(AutoConnectAction.CONNECT, decide(CELLULAR, false))
        // Each gate alone blocks the connect; an unknown state is not "stopped".
        listOf(
            decide(CELLULAR, null),
            decide(CELLULAR, true),
            decide(CELLULAR, false, enabled = false),
            decide(CELLULAR, false, activated = false),
            decide(CELLULAR, false, hasServer = false),
            decide(CELLULAR, false, manual = true),
            decide(OTHER, false),
            decide(NONE, false)
        ).forEach { assertEquals(AutoConnectAction.NONE, it) }
    }

    @Test
    fun disconnectNeedsWifiKnownRunningAndNoOverride() {
        // The connect gates do not apply to a disconnect.
        assertEquals(
            AutoConnectAction.DISCONNECT,
            decide(WIFI, true, enabled = false, activated = false, hasServer = false)
        )
        // A disconnect needs running to be exactly true on Wi-Fi. An unknown state (null), a
        // stopped service, a manual override, or any transport other than Wi-Fi gives NONE.
        listOf(
            decide(WIFI, null),
            decide(WIFI, false),
            decide(WIFI, true, manual = true),
            decide(OTHER, true),
            decide(NONE, true)
        ).forEach { assertEquals(AutoConnectAction.NONE, it) }
    }

    @Test
    fun classifyPrefersWifiThenCellular() {
        // When both the Wi-Fi and mobile flags are set, the result is Wi-Fi.
        assertEquals(WIFI, classifyTransport(TransportFlags(wifi = true, mobile = true, vpn = false)))
        assertEquals(CELLULAR, classifyTransport(TransportFlags(wifi = false, mobile = true, vpn = false)))
        // A network with neither the Wi-Fi nor the mobile flag, here only VPN, is classed as OTHER
        // and not NONE.
        assertEquals(OTHER, classifyTransport(TransportFlags(wifi = false, mobile = false, vpn = true)))
    }

    @Test
    fun underlyingNetworkWithInternetDecidesBeneathVpn() {
        // Local builder for test networks. Each network has internet unless internet = false is
        // passed.
        fun net(wifi: Boolean = false, cell: Boolean = false, vpn: Boolean = false, internet: Boolean = true) =
            NetworkTransportInfo(wifi, cell, vpn, internet)
        val vpn = net(vpn = true)
        // The VPN entry is skipped. Wi-Fi wins even though the cellular network comes earlier in
        // the list, so the result does not follow list order.
        assertEquals(WIFI, selectActiveTransport(listOf(vpn, net(cell = true), net(wifi = true))))
        // Wi-Fi without internet and a VPN carrying a Wi-Fi flag do not count.
        assertEquals(
            CELLULAR,
            selectActiveTransport(listOf(net(wifi = true, vpn = true), net(wifi = true, internet = false), net(cell = true)))
        )
        // A network with internet but no transport flag counts as OTHER.
        assertEquals(OTHER, selectActiveTransport(listOf(vpn, net())))
        // When only a VPN is present, there is no underlying network, so the result is NONE, the
        // same as for an empty list.
        assertEquals(NONE, selectActiveTransport(listOf(vpn)))
        assertEquals(NONE, selectActiveTransport(emptyList()))
    }
}
