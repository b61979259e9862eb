/*
 * Builds the Compose settings screen. It collects two flows from SettingsViewModel, creates a
 * saveable expansion flag for each section and a preference state for each stored setting through
 * MmkvManager, and passes all of them, along with the string-array option lists, into
 * SettingsContent inside a Scaffold. A few values are derived here instead of stored: whether VPN
 * mode and the hev tunnel are active, whether the local proxy is forced on, and the mux XUDP
 * concurrency as an integer. A one-shot effect switches the dynamic color preference off below
 * Android 12. The private helpers at the end only read or assign a state's value.
 *
 * SettingsActivity hosts the screen: back closes it, mode help shows a short explanation of the
 * modes, the system VPN settings item opens the platform's VPN settings, and the auto-connect
 * switch starts or stops the mobile-data watcher at once.
 */
package com.belvetec.ang.ui.settings

import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.activity.viewModels
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.belvetec.ang.R
import com.belvetec.ang.handler.AutoConnectManager
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.ui.base.BaseComponentActivity
import com.belvetec.ang.ui.compose.ThemeManager

class SettingsActivity : BaseComponentActivity() {
    private val viewModel: SettingsViewModel by viewModels()

    @Composable
    override fun ScreenContent() {
        var showModeHelp by rememberSaveable { mutableStateOf(false) }
        SettingsScreen(
            viewModel = viewModel,
            onBackClick = { finish() },
            onModeHelpClicked = { showModeHelp = true },
            onSystemVpnSettingsClicked = { startActivity(Intent(Settings.ACTION_VPN_SETTINGS)) },
            onAutoConnectChanged = { enabled ->
                // The switch has already stored the choice; the watcher follows it at once.
                if (enabled) AutoConnectManager.start(applicationContext) else AutoConnectManager.stop()
            }
        )
        if (showModeHelp) {
            AlertDialog(
                onDismissRequest = { showModeHelp = false },
                title = { Text(stringResource(R.string.title_mode_help)) },
                text = { Text(stringResource(R.string.summary_mode_help)) },
                confirmButton = {
                    TextButton(onClick = { showModeHelp = false }) { Text(stringResource(android.R.string.ok)) }
                },
            )
        }
    }
}

// Settings screen entry point: gathers the view model state, remembers the
// section expansion flags and the preference values, and assembles the scaffold
// that hosts the settings content.

@Composable
fun SettingsScreen(
    viewModel: SettingsViewModel,
    onBackClick: () -> Unit,
    onModeHelpClicked: () -> Unit,
    onSystemVpnSettingsClicked: () -> Unit,
    onAutoConnectChanged: (Boolean) -> Unit
) {
    // Created once here and handed to SettingsContent, so the scroll position is kept when the
    // content recomposes and is restored after a configuration change.
    val scrollState = rememberScrollState()
    
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED. The
    // loading flag is used only by the top bar.
    val isLoading = viewModel.isLoading.collectAsStateWithLifecycle()
    // Also collected here, but the top bar never sees it. It is passed straight into
    // SettingsContent at the end of the argument list.
    val systemVpnSettingsAvailable by viewModel.systemVpnSettingsAvailable.collectAsStateWithLifecycle()
    
    // Expansion state of each settings section
    val uiSettingsExpanded = rememberSaveable { mutableStateOf(true) }
    // rememberSaveable keeps each flag through rotation and process recreation. The UI, VPN, core,
    // advanced and mode sections start expanded; mux, fragment and observatory start collapsed.
    val vpnSettingsExpanded = rememberSaveable { mutableStateOf(true) }
    val coreSettingsExpanded = rememberSaveable { mutableStateOf(true) }
    // This flag and the next two start false, so these longer optional sections stay folded until
    // the user opens them.
    val muxSettingsExpanded = rememberSaveable { mutableStateOf(false) }
    val fragmentSettingsExpanded = rememberSaveable { mutableStateOf(false) }
    val observatorySettingsExpanded = rememberSaveable { mutableStateOf(false) }
    val advancedSettingsExpanded = rememberSaveable { mutableStateOf(true) }
    val modeSettingsExpanded = rememberSaveable { mutableStateOf(true) }
    
    // Initialize MMKV states with requested default values
    val savedLocalDns = MmkvManager.rememberMmkvBool("pref_local_dns_enabled", false)
    // The keys are the persisted names. Renaming one here changes which stored value the screen
    // reads, and any value saved under the old key is no longer shown.
    val savedFakeDns = MmkvManager.rememberMmkvBool("pref_fake_dns_enabled", false)
    val savedAppendHttpProxy = MmkvManager.rememberMmkvBool("pref_append_http_proxy", false)
    val savedVpnDns = MmkvManager.rememberMmkvString("pref_vpn_dns", "")
    // The bypass-LAN and interface-address settings are stored as strings taken from their value
    // arrays below, not as numbers, so a new default must match an entry of those arrays exactly.
    val savedVpnBypassLan = MmkvManager.rememberMmkvString("pref_vpn_bypass_lan", "1")
    val savedVpnInterfaceAddress = MmkvManager.rememberMmkvString("pref_vpn_interface_address_config_index", "0")
    val savedVpnMtu = MmkvManager.rememberMmkvString("pref_vpn_mtu", "")
    
    val savedMux = MmkvManager.rememberMmkvBool("pref_mux_enabled", false)
    // Concurrency values stay strings here. Only the XUDP concurrency is also parsed to an Int in
    // this function; the plain mux concurrency reaches SettingsContent unparsed.
    val savedMuxConcurrency = MmkvManager.rememberMmkvString("pref_mux_concurrency", "8")
    val savedMuxXudpConcurrency = MmkvManager.rememberMmkvString("pref_mux_xudp_concurrency", "8")
    val savedMuxXudpQuic = MmkvManager.rememberMmkvString("pref_mux_xudp_quic", "reject")
    
    val savedFragment = MmkvManager.rememberMmkvBool("pref_fragment_enabled", false)
    // The fragment packet default must match one of the strings in the fragment_packets array,
    // because that array supplies both the labels and the values.
    val savedFragmentPackets = MmkvManager.rememberMmkvString("pref_fragment_packets", "tlshello")
    val savedFragmentLength = MmkvManager.rememberMmkvString("pref_fragment_length", "50-100")
    val savedFragmentInterval = MmkvManager.rememberMmkvString("pref_fragment_interval", "10-20")
    val savedFragmentMaxSplit = MmkvManager.rememberMmkvString("pref_fragment_maxsplit", "10")
    
    // Intervals and the timeout are kept as text with unit suffixes, such as "3m" and "30s", and
    // are never parsed in this function.
    val savedObservatoryLeastPingInterval = MmkvManager.rememberMmkvString("pref_observatory_least_ping_interval", "3m")
    val savedObservatoryLeastLoadInterval = MmkvManager.rememberMmkvString("pref_observatory_least_load_interval", "5m")
    val savedObservatoryLeastLoadMethod = MmkvManager.rememberMmkvString("pref_observatory_least_load_method", "HEAD")
    val savedObservatoryLeastLoadSampling = MmkvManager.rememberMmkvString("pref_observatory_least_load_sampling", "2")
    val savedObservatoryLeastLoadTimeout = MmkvManager.rememberMmkvString("pref_observatory_least_load_timeout", "30s")
    
    // Drives the derived flags below. Any stored string other than exactly "VPN" counts as non-VPN
    // mode.
    val savedMode = MmkvManager.rememberMmkvString("pref_mode", "VPN")
    val savedEnableRootMode = MmkvManager.rememberMmkvBool("pref_root_mode_enabled", false)
    val savedLanSharing = MmkvManager.rememberMmkvBool("pref_root_lan_sharing", false)
    
    val savedHevTunLogLevel = MmkvManager.rememberMmkvString("pref_hev_tunnel_loglevel", "warn")
    val savedHevTunRwTimeout = MmkvManager.rememberMmkvString("pref_hev_tunnel_rw_timeout_v2", "")
    // Defaults to true. In VPN mode this single flag decides whether the local proxy gets forced
    // on.
    val savedUseHevTun = MmkvManager.rememberMmkvBool("pref_use_hev_tunnel_v2", true)
    val savedEnableLocalProxy = MmkvManager.rememberMmkvBool("pref_enable_local_proxy", true)
    
    val savedSocksPort = MmkvManager.rememberMmkvString("pref_socks_port", "")
    val savedDynamicSocksPort = MmkvManager.rememberMmkvBool("pref_dynamic_socks_port", false)
    val savedSocksUsername = MmkvManager.rememberMmkvString("pref_socks_username", "")
    // The password is held as an ordinary string state like every other preference and is handed
    // unchanged to SettingsContent.
    val savedSocksPassword = MmkvManager.rememberMmkvString("pref_socks_password", "")
    val savedSocksEnableUdp = MmkvManager.rememberMmkvBool("pref_socks_enable_udp", true)
    val savedProxySharing = MmkvManager.rememberMmkvBool("pref_proxy_sharing_enabled", false)
    val savedSpeedEnabled = MmkvManager.rememberMmkvBool("pref_speed_enabled", true)
    val savedConfirmRemove = MmkvManager.rememberMmkvBool("pref_confirm_remove", false)
    val savedDoubleColumnDisplay = MmkvManager.rememberMmkvBool("pref_double_column_display", false)
    val savedGroupAllDisplay = MmkvManager.rememberMmkvBool("pref_group_all_display", false)
    
    // Unlike its neighbours, this uses plain remember with a direct decodeSettingsString read. It
    // is not saveable, so the value is read from storage again whenever the screen re-enters
    // composition.
    val savedLanguage = remember {
        val stored = MmkvManager.decodeSettingsString("pref_language", "auto")
        // Guards a nullable result: if nothing decodes, the state still starts at "auto".
        mutableStateOf(stored ?: "auto")
    }
    val savedUiModeNight = MmkvManager.rememberMmkvString("pref_ui_mode_night", "0")
    val savedDynamicColor = MmkvManager.rememberMmkvBool("pref_dynamic_color", true)
    val savedIpv6 = MmkvManager.rememberMmkvBool("pref_ipv6_enabled", false)
    val savedPreferIpv6 = MmkvManager.rememberMmkvBool("pref_prefer_ipv6", false)
    val savedAutoConnect = MmkvManager.rememberMmkvBool("pref_manvpn_autoconnect_mobile", false)
    
    val savedSniffingEnabled = MmkvManager.rememberMmkvBool("pref_sniffing_enabled", true)
    val savedRouteOnly = MmkvManager.rememberMmkvBool("pref_route_only_enabled", false)
    val savedRemoteDns = MmkvManager.rememberMmkvString("pref_remote_dns", "")
    val savedDomesticDns = MmkvManager.rememberMmkvString("pref_domestic_dns", "")
    val savedDnsHosts = MmkvManager.rememberMmkvString("pref_dns_hosts", "")
    
    val savedCoreLogLevel = MmkvManager.rememberMmkvString("pref_core_loglevel", "warning")
    val savedOutboundDomainResolveMethod = MmkvManager.rememberMmkvString("pref_outbound_domain_resolve_method", "1")
    // Passed into the advanced section together with onSystemVpnSettingsClicked.
    val savedIsBooted = MmkvManager.rememberMmkvBool("pref_is_booted", false)
    val savedDelayTestUrl = MmkvManager.rememberMmkvString("pref_delay_test_url", "")
    val savedRealPingConcurrency = MmkvManager.rememberMmkvString("pref_real_ping_concurrency", "16")
    val savedIpApiUrl = MmkvManager.rememberMmkvString("pref_ip_api_url", "")
    
    // The hev tunnel in VPN mode always needs the local proxy
    val useVpnMode = readMode(savedMode) == "VPN"
    // Example: mode "VPN" with the hev flag true gives useHevTun true. Mode "VPN" with the flag
    // false, or any other mode, gives false whatever the hev flag holds.
    val useHevTun = useVpnMode && readUseHevTun(savedUseHevTun)
    // Another name for useHevTun, passed separately so SettingsContent can tell a forced local
    // proxy apart from a chosen one.
    val isLocalProxyForcedEnabled = useHevTun
    // Example: stored local proxy false but useHevTun true gives true. Outside VPN mode only the
    // stored value counts.
    val isCurrentlyLocalProxyEnabled = readLocalProxy(savedEnableLocalProxy) || isLocalProxyForcedEnabled
    
    val muxXudpVal = readMuxXudpConcurrency(savedMuxXudpConcurrency)
    // toIntOrNull means bad text never throws. An empty or non-numeric value such as "abc" falls
    // back to 8, while "16" gives 16. Both the raw string and this Int are passed on.
    val muxXudpConcurrencyInt = muxXudpVal.toIntOrNull() ?: 8
    
    // Turn dynamic color off where the platform does not support it
    val isDynamicColorSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
    // The key is fixed for the life of the process, so the effect runs once each time the screen
    // enters composition, not on every recomposition.
    LaunchedEffect(isDynamicColorSupported) {
        if (!isDynamicColorSupported && readDynamicColor(savedDynamicColor)) {
            // The stored preference and ThemeManager are both updated, so the saved setting and
            // the live theme state agree. Nothing happens when the platform supports dynamic color
            // or the flag is already false.
            writeDynamicColor(savedDynamicColor, false)
            ThemeManager.setDynamicColorEnabled(false)
        }
    }

    // Each Entries list is handed to SettingsContent together with its matching Values list. The
    // two resources in a pair need the same length and order for labels and values to line up.
    val languageEntries = stringArrayResource(R.array.language_select).toList()
    val languageValues = stringArrayResource(R.array.language_select_value).toList()
    val uiModeNightEntries = stringArrayResource(R.array.ui_mode_night).toList()
    val uiModeNightValues = stringArrayResource(R.array.ui_mode_night_value).toList()
    val vpnBypassLanEntries = stringArrayResource(R.array.vpn_bypass_lan).toList()
    val vpnBypassLanValues = stringArrayResource(R.array.vpn_bypass_lan_value).toList()
    val vpnInterfaceAddressConfigIndexEntries = stringArrayResource(R.array.vpn_interface_address).toList()
    val vpnInterfaceAddressConfigIndexValues = stringArrayResource(R.array.vpn_interface_address_value).toList()
    val hevTunnelLoglevelEntries = stringArrayResource(R.array.hev_tunnel_loglevel).toList()
    // Entries and values come from the same array here, so the text shown for each choice is also
    // the string that gets stored.
    val hevTunnelLoglevelValues = stringArrayResource(R.array.hev_tunnel_loglevel).toList() 
    val coreLoglevelEntries = stringArrayResource(R.array.core_loglevel).toList()
    // Here too one array supplies both labels and stored values, so a stored log level must be one
    // of its strings.
    val coreLoglevelValues = stringArrayResource(R.array.core_loglevel).toList() 
    val outboundDomainResolveMethodEntries = stringArrayResource(R.array.outbound_domain_resolve_method).toList()
    val outboundDomainResolveMethodValues = stringArrayResource(R.array.outbound_domain_resolve_method_value).toList()
    val muxXudpQuicEntries = stringArrayResource(R.array.mux_xudp_quic_entries).toList()
    val muxXudpQuicValues = stringArrayResource(R.array.mux_xudp_quic_value).toList()

    val fragmentPacketsEntries = stringArrayResource(R.array.fragment_packets).toList()
    // Same single-array pairing for fragment packets; this is why the "tlshello" default must
    // appear in the array exactly as written.
    val fragmentPacketsValues = stringArrayResource(R.array.fragment_packets).toList()
    val observatoryLeastLoadMethodEntries = stringArrayResource(R.array.observatory_least_load_method).toList()
    // The load-check method shares one array for labels and values, so the "HEAD" default has to
    // be one of its strings.
    val observatoryLeastLoadMethodValues = stringArrayResource(R.array.observatory_least_load_method).toList()
    val modeEntries = stringArrayResource(R.array.mode_entries).toList()
    val modeValues = stringArrayResource(R.array.mode_value).toList()

    // Zero insets stop the Scaffold from adding system-bar padding, so innerPadding only accounts
    // for the top bar.
    val windowInsets = WindowInsets(0, 0, 0, 0)

    // The top bar receives only the back callback and the loading flag. Every state object goes to
    // SettingsContent by reference, so changes made there land in the same states created above.
    Scaffold(
        topBar = { SettingsTopBar(onBackClick, isLoading) },
        contentWindowInsets = windowInsets
    ) { innerPadding ->
        SettingsContent(
            innerPadding = innerPadding,
            scrollState = scrollState,
            expandUi = uiSettingsExpanded,
            savedSpeedEnabled = savedSpeedEnabled,
            savedConfirmRemove = savedConfirmRemove,
            savedDoubleColumnDisplay = savedDoubleColumnDisplay,
            savedGroupAllDisplay = savedGroupAllDisplay,
            savedDynamicColor = savedDynamicColor,
            isDynamicColorSupported = isDynamicColorSupported,
            languageEntries = languageEntries,
            languageValues = languageValues,
            uiModeNightEntries = uiModeNightEntries,
            uiModeNightValues = uiModeNightValues,
            savedUiModeNight = savedUiModeNight,
            expandVpn = vpnSettingsExpanded,
            savedIpv6 = savedIpv6,
            savedPreferIpv6 = savedPreferIpv6,
            savedAutoConnect = savedAutoConnect,
            onAutoConnectChanged = onAutoConnectChanged,
            savedLocalDns = savedLocalDns,
            useVpnMode = useVpnMode,
            savedFakeDns = savedFakeDns,
            savedVpnDns = savedVpnDns,
            savedAppendHttpProxy = savedAppendHttpProxy,
            isCurrentlyLocalProxyEnabled = isCurrentlyLocalProxyEnabled,
            vpnBypassLanEntries = vpnBypassLanEntries,
            vpnBypassLanValues = vpnBypassLanValues,
            savedVpnBypassLan = savedVpnBypassLan,
            vpnInterfaceAddressConfigIndexEntries = vpnInterfaceAddressConfigIndexEntries,
            vpnInterfaceAddressConfigIndexValues = vpnInterfaceAddressConfigIndexValues,
            savedVpnInterfaceAddress = savedVpnInterfaceAddress,
            savedVpnMtu = savedVpnMtu,
            savedUseHevTun = savedUseHevTun,
            savedEnableLocalProxy = savedEnableLocalProxy,
            hevTunnelLoglevelEntries = hevTunnelLoglevelEntries,
            hevTunnelLoglevelValues = hevTunnelLoglevelValues,
            savedHevTunLogLevel = savedHevTunLogLevel,
            useHevTun = useHevTun,
            savedHevTunRwTimeout = savedHevTunRwTimeout,
            expandCore = coreSettingsExpanded,
            savedSniffingEnabled = savedSniffingEnabled,
            savedRouteOnly = savedRouteOnly,
            isLocalProxyForcedEnabled = isLocalProxyForcedEnabled,
            savedProxySharing = savedProxySharing,
            savedDynamicSocksPort = savedDynamicSocksPort,
            savedSocksPort = savedSocksPort,
            savedSocksUsername = savedSocksUsername,
            savedSocksPassword = savedSocksPassword,
            savedSocksEnableUdp = savedSocksEnableUdp,
            savedRemoteDns = savedRemoteDns,
            savedDomesticDns = savedDomesticDns,
            savedDnsHosts = savedDnsHosts,
            coreLoglevelEntries = coreLoglevelEntries,
            coreLoglevelValues = coreLoglevelValues,
            savedCoreLogLevel = savedCoreLogLevel,
            outboundDomainResolveMethodEntries = outboundDomainResolveMethodEntries,
            outboundDomainResolveMethodValues = outboundDomainResolveMethodValues,
            savedOutboundDomainResolveMethod = savedOutboundDomainResolveMethod,
            expandMux = muxSettingsExpanded,
            savedMux = savedMux,
            savedMuxConcurrency = savedMuxConcurrency,
            savedMuxXudpConcurrency = savedMuxXudpConcurrency,
            muxXudpConcurrencyInt = muxXudpConcurrencyInt,
            muxXudpQuicEntries = muxXudpQuicEntries,
            muxXudpQuicValues = muxXudpQuicValues,
            savedMuxXudpQuic = savedMuxXudpQuic,
            expandFragment = fragmentSettingsExpanded,
            savedFragment = savedFragment,
            fragmentPacketsEntries = fragmentPacketsEntries,
            fragmentPacketsValues = fragmentPacketsValues,
            savedFragmentPackets = savedFragmentPackets,
            savedFragmentLength = savedFragmentLength,
            savedFragmentInterval = savedFragmentInterval,
            savedFragmentMaxSplit = savedFragmentMaxSplit,
            expandObservatory = observatorySettingsExpanded,
            viewModel = viewModel,
            savedObservatoryLeastPingInterval = savedObservatoryLeastPingInterval,
            savedObservatoryLeastLoadInterval = savedObservatoryLeastLoadInterval,
            observatoryLeastLoadMethodEntries = observatoryLeastLoadMethodEntries,
            observatoryLeastLoadMethodValues = observatoryLeastLoadMethodValues,
            savedObservatoryLeastLoadMethod = savedObservatoryLeastLoadMethod,
            savedObservatoryLeastLoadSampling = savedObservatoryLeastLoadSampling,
            savedObservatoryLeastLoadTimeout = savedObservatoryLeastLoadTimeout,
            expandAdvanced = advancedSettingsExpanded,
            savedIsBooted = savedIsBooted,
            onSystemVpnSettingsClicked = onSystemVpnSettingsClicked,
            savedDelayTestUrl = savedDelayTestUrl,
            savedRealPingConcurrency = savedRealPingConcurrency,
            savedIpApiUrl = savedIpApiUrl,
            expandMode = modeSettingsExpanded,
            modeEntries = modeEntries,
            modeValues = modeValues,
            savedMode = savedMode,
            onModeHelpClicked = onModeHelpClicked,
            savedEnableRootMode = savedEnableRootMode,
            savedLanSharing = savedLanSharing,
            savedLanguage = savedLanguage,
            systemVpnSettingsAvailable = systemVpnSettingsAvailable
        )
    }
}

// Read or write the current value held by a preference state.
private fun readMuxXudpConcurrency(state: MutableState<String>): String = state.value
/**
 * Each reader returns state.value at the moment of the call. The derived flags above are therefore
 * recomputed whenever SettingsScreen itself recomposes.
 */
private fun readMode(state: MutableState<String>): String = state.value
private fun readUseHevTun(state: MutableState<Boolean>): Boolean = state.value
private fun readDynamicColor(state: MutableState<Boolean>): Boolean = state.value
/**
 * Called only from the dynamic color effect, and only to assign false.
 */
private fun writeDynamicColor(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readLocalProxy(state: MutableState<Boolean>): Boolean = state.value
