/*
 * Finds which local network interfaces carry USB or WiFi tethering and picks an IPv4 address where
 * a hotspot proxy can be reached. It also holds the Android permission and message rules for
 * starting a hotspot. classifyTetherInterfaces filters and scores addresses and returns them
 * sorted, so the first entry of a kind is the best one. findTetherAddress, findWifiTetherAddress,
 * systemProxyAddress and isUsbTetheringOn all read that list. The functions keep no state: each
 * call gets an interface snapshot and exclusions as arguments.
 *
 * HotspotManager (the object below) holds the sharing state and drives the proxy and the hotspot
 * with these rules.
 */
package com.belvetec.ang.handler

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.belvetec.ang.R
import com.belvetec.ang.util.LogUtil
import java.net.NetworkInterface
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Single source of truth for hotspot proxy sharing.
 */
object HotspotManager {

    /** The single coherent UI/service state. Everything else is derived from this. */
    data class State(
        val mode: Mode = Mode.WIFI,
        val hotspotType: HotspotType = HotspotType.SYSTEM,
        val sharing: Sharing = Sharing.OFF,
        /** Foreground VPN is up; sharing can only be started while this is true. */
        val vpnRunning: Boolean = false,
        /** Set only when [sharing] == [Sharing.ON] with the app-managed (LOCAL_ONLY) hotspot. */
        val ssid: String? = null,
        /** Set only when [sharing] == [Sharing.ON] with the app-managed (LOCAL_ONLY) hotspot. */
        val password: String? = null,
        /** Address and port of the running proxy on the shared network, or null. */
        val proxyAddress: String? = null,
        /** Diagnostics for the selected WiFi sharing row. */
        val detectedWifiTetherAddress: String? = null,
        /** Diagnostics for the selected USB sharing row. */
        val detectedUsbTetherAddress: String? = null,
        val usbTetheringOn: Boolean = false,
        /** Rendered as localized text. */
        val errorResId: Int? = null
    )

    /** Which hotspot the user wants to share through. */
    enum class Mode { WIFI, USB }

    enum class HotspotType { SYSTEM, LOCAL_ONLY }

    enum class Sharing { OFF, STARTING, ON, ERROR }

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    private val proxy = HotspotProxy()
    private var reservation: WifiManager.LocalOnlyHotspotReservation? = null
    private var systemWatchJob: Job? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Application context, kept for background work that has no caller context. */
    @Volatile
    private var appContext: Context? = null

    /**
     * Bumped on every start/stop request. Async work (proxy startup, hotspot callbacks) captures
     * the epoch it was launched under and only commits if it is still current, so a stop or a
     * restart while work is in flight always wins over late results.
     */
    @Volatile
    private var epoch = 0

    fun setMode(mode: Mode) {
        if (_state.value.mode == mode) return
        if (_state.value.sharing != Sharing.OFF) {
            stopSharing()
        }
        _state.value = _state.value.copy(mode = mode, errorResId = null)
        refreshTetherState()
    }

    fun setHotspotType(type: HotspotType) {
        if (_state.value.hotspotType == type) return
        if (_state.value.sharing != Sharing.OFF) {
            stopSharing()
        }
        _state.value = _state.value.copy(hotspotType = type, errorResId = null)
        refreshTetherState()
    }

    /**
     * Called when the foreground VPN starts/stops. If the VPN goes down while sharing is active,
     * sharing is stopped and the failure is reported to the user.
     */
    fun setVpnRunning(running: Boolean) {
        val wasSharing = _state.value.sharing != Sharing.OFF
        _state.value = _state.value.copy(vpnRunning = running)
        if (!running && wasSharing) {
            stopSharing()
            _state.value = _state.value.copy(
                sharing = Sharing.ERROR,
                errorResId = R.string.manvpn_hotspot_error_vpn_stopped
            )
        }
    }

    fun clearError() {
        _state.value = _state.value.copy(errorResId = null)
        if (_state.value.sharing == Sharing.ERROR) {
            _state.value = _state.value.copy(sharing = Sharing.OFF)
        }
    }

    /**
     * Reports a denied hotspot permission request as a typed hotspot failure in the shared state.
     */
    fun reportPermissionDenied(permanentlyDenied: Boolean) {
        _state.value = _state.value.copy(
            sharing = Sharing.ERROR,
            errorResId = hotspotPermissionErrorResId(Build.VERSION.SDK_INT, permanentlyDenied)
        )
    }

    /**
     * Refreshes detected tether interfaces/addresses and USB switch state. While sharing is on,
     * the shown proxy address is updated to the live interface address.
     */
    fun refreshTetherState(context: Context? = null) {
        context?.let { appContext = it.applicationContext }
        val interfaces = listNetworkInterfaces()
        val exclusions = upstreamExclusions(appContext)
        val tetherInterfaces = classifyTetherInterfaces(interfaces, exclusions)
        val wifiAddress = tetherInterfaces
            .firstOrNull { it.kind == TetherKind.WIFI }
            ?.address
        val usbAddress = tetherInterfaces
            .firstOrNull { it.kind == TetherKind.USB }
            ?.address
        val usbOn = isUsbTetheringOn(interfaces, exclusions)
        val current = _state.value

        var next = current.copy(
            detectedWifiTetherAddress = wifiAddress,
            detectedUsbTetherAddress = usbAddress,
            usbTetheringOn = usbOn
        )
        if (current.sharing == Sharing.ON) {
            val port = proxy.port.takeIf { it > 0 } ?: HotspotProxy.DEFAULT_PORT
            val liveAddress = when {
                current.mode == Mode.USB -> usbAddress?.let { "$it:$port" }
                current.hotspotType == HotspotType.SYSTEM -> wifiAddress?.let { "$it:$port" }
                else -> {
                    val preserved = current.proxyAddress?.substringBeforeLast(":")
                    if (preserved != null && tetherInterfaces.any {
                            it.kind == TetherKind.WIFI && it.address == preserved
                        }
                    ) {
                        current.proxyAddress
                    } else {
                        wifiAddress?.let { "$it:$port" }
                    }
                }
            }
            if (liveAddress != null) next = next.copy(proxyAddress = liveAddress)
        }
        if (wifiAddress != null && (
                current.errorResId == R.string.manvpn_hotspot_error_system_hotspot_off ||
                    current.errorResId == R.string.manvpn_hotspot_error_system_hotspot_stopped)
        ) {
            next = next.copy(
                sharing = if (next.sharing == Sharing.ERROR) Sharing.OFF else next.sharing,
                errorResId = null
            )
        }
        if (next != current) _state.value = next
    }

    /** Alias of [refreshTetherState]. */
    fun refreshUsbState(context: Context? = null) = refreshTetherState(context)

    /**
     * Starts the proxy and brings the selected hotspot sharing up. A request while already
     * starting/on is ignored; the hotspot must be supported and the VPN must be running.
     */
    fun startSharing(context: Context) {
        val state = _state.value
        if (state.sharing == Sharing.STARTING || state.sharing == Sharing.ON) return
        if (!isHotspotSupported(Build.VERSION.SDK_INT)) {
            _state.value = state.copy(
                sharing = Sharing.ERROR,
                errorResId = R.string.manvpn_hotspot_error_unsupported
            )
            return
        }
        if (!state.vpnRunning) {
            _state.value = state.copy(
                sharing = Sharing.ERROR,
                errorResId = R.string.manvpn_hotspot_error_vpn_off
            )
            return
        }
        val appCtx = context.applicationContext.also { appContext = it }

        refreshTetherState(appCtx)

        val startEpoch = ++epoch
        _state.value = _state.value.copy(sharing = Sharing.STARTING, errorResId = null)

        // Proxy startup + hotspot bring-up happen on a background coroutine (socket bind and
        // hotspot callbacks must not block the UI thread); results commit under the epoch.
        scope.launch {
            if (!isHotspotSupported(Build.VERSION.SDK_INT)) {
                if (startEpoch == epoch) {
                    _state.value = _state.value.copy(
                        sharing = Sharing.ERROR,
                        errorResId = R.string.manvpn_hotspot_error_unsupported
                    )
                }
                return@launch
            }
            val port = try {
                proxy.start(scope)
            } catch (e: Exception) {
                LogUtil.e("com.manvpn.android", "Hotspot: failed to start proxy", e)
                if (startEpoch == epoch) {
                    _state.value = _state.value.copy(
                        sharing = Sharing.ERROR,
                        errorResId = R.string.manvpn_hotspot_error_proxy
                    )
                }
                return@launch
            }
            if (startEpoch != epoch) {
                // Stopped while the proxy was starting: don't leak the listener.
                proxy.stop()
                return@launch
            }

            if (_state.value.mode == Mode.USB) {
                val latestInterfaces = listNetworkInterfaces()
                val latestExclusions = upstreamExclusions(appCtx)
                val address = usbProxyAddress(latestInterfaces, latestExclusions)
                val detectedUsb = classifyTetherInterfaces(latestInterfaces, latestExclusions)
                    .firstOrNull { it.kind == TetherKind.USB }
                if (startEpoch != epoch) return@launch
                _state.value = _state.value.copy(
                    sharing = Sharing.ON,
                    proxyAddress = address,
                    detectedUsbTetherAddress = detectedUsb?.address,
                    usbTetheringOn = isUsbTetheringOn(latestInterfaces, latestExclusions)
                )
                return@launch
            }

            if (_state.value.hotspotType == HotspotType.SYSTEM) {
                val latestInterfaces = listNetworkInterfaces()
                val latestExclusions = upstreamExclusions(appCtx)
                val address = systemProxyAddress(latestInterfaces, port, latestExclusions)
                if (address == null) {
                    proxy.stop()
                    if (startEpoch == epoch) {
                        _state.value = _state.value.copy(
                            sharing = Sharing.ERROR,
                            errorResId = R.string.manvpn_hotspot_error_system_hotspot_off
                        )
                    }
                    return@launch
                }
                if (startEpoch != epoch) return@launch
                _state.value = _state.value.copy(
                    sharing = Sharing.ON,
                    proxyAddress = address,
                    detectedWifiTetherAddress = address.substringBeforeLast(":")
                )
                startSystemWatch()
                return@launch
            }

            val wifiManager = try {
                appCtx.getSystemService(Context.WIFI_SERVICE) as WifiManager
            } catch (e: Exception) {
                LogUtil.e("com.manvpn.android", "Hotspot: failed to get WifiManager", e)
                proxy.stop()
                if (startEpoch == epoch) {
                    _state.value = _state.value.copy(
                        sharing = Sharing.ERROR,
                        errorResId = R.string.manvpn_hotspot_error_hotspot
                    )
                }
                return@launch
            }

            try {
                wifiManager.startLocalOnlyHotspot(
                    hotspotCallback(startEpoch, port),
                    Handler(Looper.getMainLooper())
                )
            } catch (e: SecurityException) {
                LogUtil.e("com.manvpn.android", "Hotspot: local-only hotspot denied (permission)", e)
                proxy.stop()
                if (startEpoch == epoch) {
                    _state.value = _state.value.copy(
                        sharing = Sharing.ERROR,
                        errorResId = hotspotPermissionErrorResId(Build.VERSION.SDK_INT, false)
                    )
                }
            } catch (e: Exception) {
                LogUtil.e("com.manvpn.android", "Hotspot: failed to start local-only hotspot", e)
                proxy.stop()
                if (startEpoch == epoch) {
                    _state.value = _state.value.copy(
                        sharing = Sharing.ERROR,
                        errorResId = R.string.manvpn_hotspot_error_hotspot
                    )
                }
            }
        }
    }

    private fun startSystemWatch() {
        systemWatchJob?.cancel()
        systemWatchJob = scope.launch {
            while (isActive) {
                delay(5_000)
                val current = _state.value
                if (current.sharing != Sharing.ON ||
                    current.hotspotType != HotspotType.SYSTEM ||
                    current.mode != Mode.WIFI
                ) return@launch
                val interfaces = listNetworkInterfaces()
                val port = proxy.port.takeIf { it > 0 } ?: HotspotProxy.DEFAULT_PORT
                val address = systemProxyAddress(interfaces, port, upstreamExclusions(appContext))
                if (!isActive) return@launch
                if (address == null) {
                    LogUtil.e("com.manvpn.android", "Hotspot: system hotspot went away, stopping sharing")
                    stopSharing()
                    _state.value = _state.value.copy(
                        sharing = Sharing.ERROR,
                        errorResId = R.string.manvpn_hotspot_error_system_hotspot_stopped
                    )
                    return@launch
                }
                if (current.proxyAddress != address) {
                    _state.value = _state.value.copy(
                        proxyAddress = address,
                        detectedWifiTetherAddress = address.substringBeforeLast(":")
                    )
                }
            }
        }
    }

    fun stopSharing() {
        epoch++ // invalidate any in-flight start so late callbacks/proxy results are ignored
        systemWatchJob?.cancel()
        systemWatchJob = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A failing close must not skip resetting the reservation or stopping the proxy.
            runCatching { reservation?.close() }
        }
        reservation = null
        proxy.stop()
        _state.value = _state.value.copy(
            sharing = Sharing.OFF,
            ssid = null,
            password = null,
            proxyAddress = null,
            errorResId = null
        )
    }

    /** Local-only hotspot init; every callback re-verifies [epoch] before touching state. */
    private fun hotspotCallback(
        startEpoch: Int,
        port: Int
    ): WifiManager.LocalOnlyHotspotCallback =
        object : WifiManager.LocalOnlyHotspotCallback() {
            override fun onStarted(res: WifiManager.LocalOnlyHotspotReservation) {
                if (startEpoch != epoch) {
                    // Stopped/superseded before the hotspot came up: release immediately.
                    runCatching { res.close() }
                    return
                }
                reservation = res
                val (ssid, password) = readHotspotCredentials(res)
                // The tether interface may take a moment to appear after onStarted; poll briefly
                // (bounded) instead of guessing a fixed address.
                scope.launch {
                    var address: String? = null
                    for (attempt in 0 until 12) {
                        if (startEpoch != epoch) return@launch
                        address = findWifiTetherAddress(listNetworkInterfaces(), upstreamExclusions(appContext))
                        if (address != null) break
                        delay(250)
                    }
                    if (startEpoch != epoch) return@launch
                    if (address == null) {
                        LogUtil.e("com.manvpn.android", "Hotspot: local-only hotspot up but no tether interface found")
                        runCatching { res.close() }
                        reservation = null
                        proxy.stop()
                        _state.value = _state.value.copy(
                            sharing = Sharing.ERROR,
                            ssid = null,
                            password = null,
                            proxyAddress = null,
                            errorResId = R.string.manvpn_hotspot_error_hotspot
                        )
                        return@launch
                    }
                    _state.value = _state.value.copy(
                        sharing = Sharing.ON,
                        ssid = ssid,
                        password = password,
                        proxyAddress = "$address:$port",
                        detectedWifiTetherAddress = address
                    )
                }
            }

            override fun onStopped() {
                if (startEpoch != epoch) return // a newer start/stop already owns the state
                // Nothing to do if sharing is already off.
                if (_state.value.sharing == Sharing.OFF) return
                proxy.stop()
                reservation = null
                // Clear credentials too so no stale SSID/password stays displayed.
                _state.value = _state.value.copy(
                    sharing = Sharing.OFF,
                    ssid = null,
                    password = null,
                    proxyAddress = null
                )
            }

            override fun onFailed(reason: Int) {
                if (startEpoch != epoch) return
                LogUtil.e("com.manvpn.android", "Hotspot: local-only hotspot failed, reason=$reason")
                proxy.stop()
                reservation = null
                _state.value = _state.value.copy(
                    sharing = Sharing.ERROR,
                    errorResId = if (reason == WifiManager.LocalOnlyHotspotCallback.ERROR_TETHERING_DISALLOWED) {
                        R.string.manvpn_hotspot_error_tethering_disallowed
                    } else {
                        R.string.manvpn_hotspot_error_hotspot
                    }
                )
            }
        }

    /**
     * Proxy address for USB sharing: the USB tether interface's address (empty if none) plus the
     * proxy port.
     */
    private fun usbProxyAddress(
        interfaces: List<NetworkInterfaceInfo>,
        exclusions: TetherExclusions = TetherExclusions()
    ): String {
        val port = proxy.port.takeIf { it > 0 } ?: HotspotProxy.DEFAULT_PORT
        val address = classifyTetherInterfaces(interfaces, exclusions)
            .firstOrNull { it.kind == TetherKind.USB }?.address.orEmpty()
        return "$address:$port"
    }

    /**
     * VPN and internet-capable networks that must never be exposed by the LAN proxy.
     */
    internal fun upstreamExclusions(context: Context?): TetherExclusions {
        context ?: return TetherExclusions()
        return try {
            val connectivityManager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                    ?: return TetherExclusions()
            val interfaceNames = mutableSetOf<String>()
            val localAddresses = mutableSetOf<String>()
            @Suppress("DEPRECATION")
            connectivityManager.allNetworks.forEach { network ->
                val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return@forEach
                val isVpn = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                val isDefault = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                if (!isVpn && !isDefault) return@forEach
                val properties = connectivityManager.getLinkProperties(network) ?: return@forEach
                properties.interfaceName?.let { interfaceNames += it.lowercase(Locale.ROOT) }
                properties.linkAddresses.forEach { link -> link.address?.hostAddress?.let(localAddresses::add) }
            }
            TetherExclusions(
                interfaceNames = interfaceNames,
                addresses = localAddresses,
                known = true
            )
        } catch (e: Exception) {
            LogUtil.e("com.manvpn.android", "Hotspot: failed to read upstream networks", e)
            TetherExclusions()
        }
    }

    /**
     * SSID/password of the running local-only hotspot, API-version aware. SSID is often returned
     * quoted ("name") by the system.
     */
    private fun readHotspotCredentials(
        res: WifiManager.LocalOnlyHotspotReservation
    ): Pair<String, String?> {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val config = res.getSoftApConfiguration()
            config.ssid.orEmpty() to config.passphrase
        } else {
            @Suppress("DEPRECATION")
            val config = res.getWifiConfiguration()
            val ssid = config?.SSID?.trim('"').orEmpty()
            @Suppress("DEPRECATION")
            val password = config?.preSharedKey?.trim('"')
            ssid to password
        }
    }

    /**
     * Enumerates network interfaces; a failure yields an empty list.
     */
    private fun listNetworkInterfaces(): List<NetworkInterfaceInfo> = try {
        NetworkInterface.getNetworkInterfaces()
            ?.toList()
            ?.map { nif ->
                val name = nif.name
                val addrs = nif.inetAddresses.toList()
                    .mapNotNull { it.hostAddress }
                NetworkInterfaceInfo(
                    name = name,
                    addresses = addrs,
                    isUp = runCatching { nif.isUp }.getOrDefault(false),
                    isLoopback = runCatching { nif.isLoopback }.getOrDefault(false)
                )
            }
            .orEmpty()
    } catch (e: Exception) {
        LogUtil.e("com.manvpn.android", "Hotspot: failed to list network interfaces", e)
        emptyList()
    }
}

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
    return "$gateway:${HotspotProxy.DEFAULT_PORT}"
}

/**
 * Builds the address string shown for the mode: a detected address gets the given port, otherwise
 * the fixed string for the mode is returned unchanged.
 */
fun displayProxyAddress(
    mode: HotspotManager.Mode,
    detectedWifiAddress: String?,
    detectedUsbAddress: String?,
    port: Int = HotspotProxy.DEFAULT_PORT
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
 * Compares the Android API level; the permission functions below switch at level 33 instead.
 */
fun isHotspotSupported(sdkInt: Int): Boolean = sdkInt >= Build.VERSION_CODES.O

/** `NEARBY_WIFI_DEVICES` on API 33+ (where it exists), `ACCESS_FINE_LOCATION` below. */
fun hotspotRuntimePermission(sdkInt: Int): String =
    if (sdkInt >= Build.VERSION_CODES.TIRAMISU) "android.permission.NEARBY_WIFI_DEVICES" else "android.permission.ACCESS_FINE_LOCATION"

/**
 * Uses the same level 33 split as hotspotRuntimePermission, so the message matches the permission
 * actually requested; permanentlyDenied picks the _settings variant.
 */
fun hotspotPermissionErrorResId(sdkInt: Int, permanentlyDenied: Boolean): Int =
    if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
        if (permanentlyDenied) R.string.manvpn_hotspot_error_permission_nearby_settings
        else R.string.manvpn_hotspot_error_permission_nearby
    } else {
        if (permanentlyDenied) R.string.manvpn_hotspot_error_permission_settings
        else R.string.manvpn_hotspot_error_permission
    }
