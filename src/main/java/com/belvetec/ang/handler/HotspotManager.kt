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
            val port = proxy.getPort().takeIf { it > 0 } ?: 18080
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
        _state.value = state.copy(sharing = Sharing.STARTING, errorResId = null)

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
                val port = proxy.getPort().takeIf { it > 0 } ?: 18080
                val address = systemProxyAddress(interfaces, port, upstreamExclusions(appContext))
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
                    _state.value = current.copy(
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
        val port = proxy.getPort().takeIf { it > 0 } ?: 18080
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
                localAddresses = localAddresses,
                publicVpnConfigured = true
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
