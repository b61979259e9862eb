/*
 * Rules of hotspot sharing that need no device: which interfaces count as USB or Wi-Fi tethering,
 * and how the LAN proxy reads a request.
 */
package com.belvetec.ang.handler

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class HotspotRulesTest {

    /**
     * Builds an interface entry with any number of addresses. The interface is up unless up =
     * false is passed.
     */
    private fun nif(name: String, vararg addresses: String, up: Boolean = true) =
        NetworkInterfaceInfo(name, addresses.toList(), isUp = up)

    @Test
    fun tetherClassification() {
        val interfaces = listOf(
            nif("wlan1", "10.1.0.1"),
            nif("rndis0", "192.168.42.129", "fe80::1"),
            nif("ap0", "192.168.43.1"),
            nif("eth9", "192.168.44.7"),
            nif("usb1", "8.8.4.4"), // public: never a tether address
            nif("tun0", "10.0.0.2"),
            nif("rmnet_data0", "10.2.0.2"),
            nif("ncm0", "10.3.0.1", up = false),
            nif("apple", "10.4.0.1"),
            nif("wlan0", "192.168.1.20")
        )
        // The expected result is sorted by score from highest down: ap0 and rndis0 at 70, wlan1 at
        // 40, eth9 at 30. usb1 with its public address, tun0, rmnet_data0, the down ncm0, apple
        // and wlan0 are all left out.
        val found = classifyTetherInterfaces(interfaces)
        assertEquals(
            listOf("ap0" to 70, "rndis0" to 70, "wlan1" to 40, "eth9" to 30),
            found.map { it.name to it.score }
        )
        // rndis0 is the only USB entry; ap0, wlan1 and eth9 all count as Wi-Fi.
        assertEquals(listOf(TetherKind.WIFI, TetherKind.USB, TetherKind.WIFI, TetherKind.WIFI), found.map { it.kind })

        // Upstream networks are left out; plain wlan0 counts only once they are known.
        val exclusions = TetherExclusions(setOf("ap0"), setOf("10.1.0.1"), known = true)
        // ap0 is dropped by name and wlan1 by its address 10.1.0.1. With known = true, plain wlan0
        // now appears last.
        assertEquals(
            listOf("rndis0", "eth9", "wlan0"),
            classifyTetherInterfaces(interfaces, exclusions).map { it.name }
        )

        // The Wi-Fi tether address is ap0's, the top Wi-Fi entry, and systemProxyAddress appends
        // the given port to it.
        assertEquals("192.168.43.1", findWifiTetherAddress(interfaces))
        assertEquals("192.168.43.1:8080", systemProxyAddress(interfaces, 8080))
        val usbOnly = listOf(nif("rndis0", "192.168.42.129"))
        // With only a USB tether there is no system proxy address. findTetherAddress with
        // preferUsb = false still falls back to the USB address.
        assertNull(systemProxyAddress(usbOnly, 8080))
        assertEquals("192.168.42.129", findTetherAddress(usbOnly, preferUsb = false))

        // USB tethering is on even before its interface has an address, unless it is upstream.
        assertTrue(isUsbTetheringOn(listOf(nif("rndis0"))))
        assertFalse(isUsbTetheringOn(listOf(nif("rndis0")), TetherExclusions(interfaceNames = setOf("rndis0"))))
        assertFalse(isUsbTetheringOn(listOf(nif("rndis0", up = false))))

        assertEquals("192.168.42.1:18080", displayProxyAddress(HotspotManager.Mode.USB, "192.168.43.1", null))
        assertEquals("192.168.43.1:18080", displayProxyAddress(HotspotManager.Mode.WIFI, "192.168.43.1", null))
        // LOCAL_ONLY needs the hotspot permission in Wi-Fi mode but not in USB mode. The runtime
        // permission changes at API 33, from fine location to nearby Wi-Fi devices.
        assertTrue(needsHotspotPermission(HotspotManager.Mode.WIFI, HotspotManager.HotspotType.LOCAL_ONLY))
        assertFalse(needsHotspotPermission(HotspotManager.Mode.USB, HotspotManager.HotspotType.LOCAL_ONLY))
        assertEquals("android.permission.ACCESS_FINE_LOCATION", hotspotRuntimePermission(32))
        assertEquals("android.permission.NEARBY_WIFI_DEVICES", hotspotRuntimePermission(33))
    }

    @Test
    fun proxyRequestParsing() {
        val headers = listOf("Host: example.com")
        // The method is matched without regard to case. Brackets around an IPv6 host are stripped,
        // leaving ::1.
        assertEquals(ParsedProxyRequest.Connect("example.com", 443), parseProxyRequest("connect example.com:443 HTTP/1.1", headers))
        assertEquals(ParsedProxyRequest.Connect("::1", 8443), parseProxyRequest("CONNECT [::1]:8443 HTTP/1.1", headers))
        // An empty host, port 0, a missing port, a missing colon after the bracket and a bare
        // method are all Unsupported. Each input line is used as the assertion message.
        for (bad in listOf("CONNECT :443 HTTP/1.1", "CONNECT host:0", "CONNECT host HTTP/1.1", "CONNECT [::1]443", "GET")) {
            assertEquals(bad, ParsedProxyRequest.Unsupported, parseProxyRequest(bad, headers))
        }

        // An absolute HTTP URL becomes an origin-form request line. The method is upper-cased, and
        // the query and percent escapes are kept as they are.
        assertEquals(
            ParsedProxyRequest.Http("example.com", 8080, "GET /a/b?x=1&y=%20 HTTP/1.1", headers),
            parseProxyRequest("get http://example.com:8080/a/b?x=1&y=%20 HTTP/1.1", headers)
        )
        // The scheme is matched without regard to case, a missing port becomes 80, an empty path
        // becomes /, and a line without a version keeps none.
        assertEquals(
            ParsedProxyRequest.Http("example.com", 80, "HEAD /", emptyList()),
            parseProxyRequest("HEAD HTTP://example.com", emptyList())
        )
        // An origin-form target, an https URL and an empty host are all Unsupported.
        for (bad in listOf("GET /index.html HTTP/1.1", "GET https://example.com/ HTTP/1.1", "GET http:///x HTTP/1.1")) {
            assertEquals(bad, ParsedProxyRequest.Unsupported, parseProxyRequest(bad, headers))
        }

        // An upgrade needs both an Upgrade header and an Upgrade token in Connection. Header names
        // are matched without regard to case, and the token may sit anywhere in the Connection
        // list.
        assertTrue(isUpgradeRequest(listOf("upgrade: websocket", "Connection: keep-alive, Upgrade")))
        assertFalse(isUpgradeRequest(listOf("Upgrade: websocket", "Connection: keep-alive")))
        assertFalse(isUpgradeRequest(listOf("Connection: Upgrade")))
    }
}
