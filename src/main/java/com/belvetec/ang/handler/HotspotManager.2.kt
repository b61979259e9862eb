/*
 * Finds which local network interfaces carry USB or WiFi tethering and picks an IPv4 address where
 * a hotspot proxy can be reached. It also holds the Android permission and message rules for
 * starting a hotspot. classifyTetherInterfaces filters and scores addresses and returns them
 * sorted, so the first entry of a kind is the best one. findTetherAddress, findWifiTetherAddress,
 * systemProxyAddress and isUsbTetheringOn all read that list. The functions keep no state: each
 * call gets an interface snapshot and exclusions as arguments.
 */
package com.belvetec.ang.handler

import com.belvetec.ang.R

/** Whether the address is an IPv4 address in 10/8, 172.16/12 or 192.168/16. */
private fun isPrivateIpv4(address: String): Boolean {
    val parts = address.split(".")
    if (parts.size != 4) return false
    // The return inside map leaves isPrivateIpv4 itself, because map is inline, so an empty or
    // non-numeric part, as in "10..0.1", makes the whole result false.
    val octets = parts.map { it.toIntOrNull() ?: return false }
    // Negative parts still parse as numbers, so this range check is what rejects an address such
    // as "10.-1.0.1".
    if (octets.any { it !in 0..255 }) return false
    return octets[0] == 10 ||
            (octets[0] == 172 && octets[1] in 16..31) ||
            (octets[0] == 192 && octets[1] == 168)
}

/** Loopback, tunnel, VPN and cellular interfaces that never carry a hotspot. */
private fun isExcludedInterfaceName(name: String): Boolean {
    // The only caller passes an already lowercased name, so these prefixes are matched in lower
    // case only.
    val prefixes = listOf(
        "lo", "tun", "tap", "rmnet", "ccmni", "pdp", "clat", "v4-",
        "dummy", "sit", "gre", "gretap", "ip6tnl", "wg", "ovpn", "ppp"
    )
    return prefixes.any { name == it || name.startsWith(it) }
}

private fun isUsbInterfaceName(name: String): Boolean =
    name.startsWith("rndis") || name.startsWith("ncm") || name.startsWith("usb")

private fun isWifiApInterfaceName(name: String): Boolean {
    if (name.contains("softap")) return true
    // Matches ap, swlan or p2p on its own or followed by a digit, underscore or hyphen, so "ap0"
    // and "swlan_1" count but "apple" does not.
    if (Regex("^(ap|swlan|p2p)([0-9_-].*)?$").matches(name)) return true
    // Only a secondary wlan such as wlan1 counts here; wlan0 reaches the low-score branch in
    // classifyTetherInterfaces instead.
    if (Regex("^wlan[1-9][0-9]*$").matches(name)) return true
    return name.endsWith("_ap") || name.endsWith("-ap")
}

/**
 * Collects private IPv4 addresses of interfaces that look like USB or WiFi tethering,
 * sorted by descending score, then by interface name and address.
 *
 * A matching interface name scores 40, a well-known tethering subnet 30;
 * plain `wlan0`/`wlan` only counts (score 10) when [TetherExclusions.known] is set.
 */
fun classifyTetherInterfaces(
    interfaces: List<NetworkInterfaceInfo>,
    exclusions: TetherExclusions = TetherExclusions()
): List<TetherInterface> {
    val found = mutableListOf<TetherInterface>()
    for (iface in interfaces) {
        // All matching uses the lowercased name, while the stored TetherInterface keeps the
        // original spelling.
        val name = iface.name.lowercase()
        // A down or loopback interface, an excluded prefix or a name listed in exclusions skips
        // every address on that interface.
        if (!iface.isUp || iface.isLoopback || isExcludedInterfaceName(name) ||
            name in exclusions.interfaceNames
        ) continue
        for (address in iface.addresses) {
            if (address in exclusions.addresses || !isPrivateIpv4(address)) continue
            // These subnets raise the score even when the interface name is not recognised.
            val knownUsb = address.startsWith("192.168.42.")
            val knownWifi = address.startsWith("192.168.43.") || address.startsWith("192.168.44.")
            when {
                isUsbInterfaceName(name) || knownUsb -> found.add(
                    TetherInterface(
                        TetherKind.USB,
                        iface.name,
                        address,
                        (if (isUsbInterfaceName(name)) 40 else 0) + (if (knownUsb) 30 else 0)
                    )
                )

                isWifiApInterfaceName(name) || knownWifi -> found.add(
                    TetherInterface(
                        TetherKind.WIFI,
                        iface.name,
                        address,
                        (if (isWifiApInterfaceName(name)) 40 else 0) + (if (knownWifi) 30 else 0)
                    )
                )

                (name == "wlan0" || name == "wlan") && exclusions.known -> found.add(
                    TetherInterface(TetherKind.WIFI, iface.name, address, 10)
                )
            }
        }
    }
    // Equal scores are ordered by the original interface name and then by the address string, so
    // the same input always gives the same order.
    return found.sortedWith(
        compareByDescending<TetherInterface> { it.score }
            .thenBy { it.name }
            .thenBy { it.address }
    )
}

/**
 * Gets the best tethering address of the preferred kind, falling back to the best of any kind.
 *
 * @param preferUsb true for USB mode, false for WiFi mode.
 * @return IP address string, or null if not found.
 */
fun findTetherAddress(
    interfaces: List<NetworkInterfaceInfo>,
    preferUsb: Boolean,
    exclusions: TetherExclusions = TetherExclusions()
): String? {
    val classified = classifyTetherInterfaces(interfaces, exclusions)
    val preferredKind = if (preferUsb) TetherKind.USB else TetherKind.WIFI
    // Example: with only a WiFi entry and preferUsb true, the first lookup finds nothing and the
    // WiFi address is returned; null comes only from an empty classification.
    return classified.firstOrNull { it.kind == preferredKind }?.address
        ?: classified.firstOrNull()?.address
}

/** Whether a USB tethering interface is up, with or without a usable address. */
fun isUsbTetheringOn(
    interfaces: List<NetworkInterfaceInfo>,
    exclusions: TetherExclusions = TetherExclusions()
): Boolean {
    // The first check needs a private address. The second only needs an up, non-loopback interface
    // with a USB name, so rndis0 with no address still counts, and the excluded-prefix list is not
    // applied there.
    if (classifyTetherInterfaces(interfaces, exclusions).any { it.kind == TetherKind.USB }) return true
    return interfaces.any { info ->
        val name = info.name.lowercase()
        info.isUp && !info.isLoopback && name !in exclusions.interfaceNames && isUsbInterfaceName(name)
    }
}

/** Default gateway address and proxy port for the given mode. */
fun fixedProxyAddress(mode: HotspotManager.Mode): String {
    // Used by displayProxyAddress when nothing was detected for the mode.
    val gateway = if (mode == HotspotManager.Mode.USB) "192.168.42.1" else "192.168.43.1"
    return "$gateway:18080"
}

/**
 * Builds the address string shown for the mode: a detected address gets the given port, otherwise
 * the fixed string for the mode is returned unchanged.
 */
fun displayProxyAddress(
    mode: HotspotManager.Mode,
    detectedWifiAddress: String?,
    detectedUsbAddress: String?,
    port: Int = 18080
): String {
    val detected = if (mode == HotspotManager.Mode.USB) detectedUsbAddress else detectedWifiAddress
    return detected?.let { "$it:$port" } ?: fixedProxyAddress(mode)
}

/**
 * Unlike findTetherAddress, there is no fallback to another kind: the result is null unless some
 * WiFi entry was classified.
 */
fun findWifiTetherAddress(
    interfaces: List<NetworkInterfaceInfo>,
    exclusions: TetherExclusions = TetherExclusions()
): String? = classifyTetherInterfaces(interfaces, exclusions).firstOrNull { it.kind == TetherKind.WIFI }?.address

fun systemProxyAddress(
    interfaces: List<NetworkInterfaceInfo>,
    port: Int,
    exclusions: TetherExclusions = TetherExclusions()
): String? {
    // With no WiFi tethering address the result is null rather than a fixed default.
    val address = findWifiTetherAddress(interfaces, exclusions) ?: return null
    return "$address:$port"
}

/** Only the WiFi Local-Only Hotspot needs a runtime permission. */
fun needsHotspotPermission(mode: HotspotManager.Mode, type: HotspotManager.HotspotType): Boolean =
    mode == HotspotManager.Mode.WIFI && type == HotspotManager.HotspotType.LOCAL_ONLY

/**
 * Compares the Android API level; the permission functions below switch at level 31 instead.
 */
fun isHotspotSupported(sdkInt: Int): Boolean = sdkInt >= 26

/** `NEARBY_WIFI_DEVICES` on API 31+, `ACCESS_FINE_LOCATION` below. */
fun hotspotRuntimePermission(sdkInt: Int): String =
    if (sdkInt >= 31) "android.permission.NEARBY_WIFI_DEVICES" else "android.permission.ACCESS_FINE_LOCATION"

/**
 * Uses the same level 31 split as hotspotRuntimePermission, so the message matches the permission
 * actually requested; permanentlyDenied picks the _settings variant.
 */
fun hotspotPermissionErrorResId(sdkInt: Int, permanentlyDenied: Boolean): Int =
    if (sdkInt >= 31) {
        if (permanentlyDenied) R.string.manvpn_hotspot_error_permission_nearby_settings
        else R.string.manvpn_hotspot_error_permission_nearby
    } else {
        if (permanentlyDenied) R.string.manvpn_hotspot_error_permission_settings
        else R.string.manvpn_hotspot_error_permission
    }
