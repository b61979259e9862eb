/*
 * Builds the settings screen as a scrolling column of collapsible groups: interface, VPN, core,
 * mux, fragment, observatory, advanced and mode. Each setting is a remembered Compose state seeded
 * once from SettingsManager.SETTING_DEFAULTS_SAFE. Each item's callback writes that state, and
 * some also call ThemeManager, AppLocaleManager, SettingsChangeManager, a host callback or the
 * view model. Flags such as isVpn, hevTunEnabled and effectiveLocalProxy are recomputed from these
 * states on every recomposition and decide which items are enabled. Some toggles also change other
 * states, for example when the HEV tunnel forces the local proxy on.
 */
package com.belvetec.ang.ui.settings

import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.belvetec.ang.AppConfig
import com.belvetec.ang.R
import com.belvetec.ang.handler.AppLocaleManager
import com.belvetec.ang.handler.SettingsChangeManager
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.root.RootManager
import com.belvetec.ang.ui.compose.CollapsiblePreferenceGroupHeader
import com.belvetec.ang.ui.compose.NavigationBarsSpacer
import com.belvetec.ang.ui.compose.SettingsEditItem
import com.belvetec.ang.ui.compose.SettingsListItem
import com.belvetec.ang.ui.compose.SettingsMenuItem
import com.belvetec.ang.ui.compose.SettingsSwitchItem
import com.belvetec.ang.ui.compose.ThemeManager
import com.belvetec.ang.ui.compose.verticalScrollbar

/**
 * Composable for the whole settings page. The host supplies the view model and four callbacks:
 * back navigation, opening the system VPN settings, showing mode help and reacting to the
 * auto-connect switch. The opt-in is needed because TopAppBar is marked experimental in Material3.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    viewModel: SettingsViewModel,
    onBackClick: () -> Unit,
    onSystemVpnSettingsClicked: () -> Unit,
    onModeHelpClicked: () -> Unit,
    onAutoConnectChanged: (Boolean) -> Unit,
) {
    // A single scroll state feeds both verticalScrollbar and verticalScroll further down, so the
    // drawn scrollbar follows the same position the column actually scrolls to.
    val scrollState = rememberScrollState()
    // Dynamic color is only offered on Android 12 (API 31, VERSION_CODES.S) and newer; below that
    // the dynamic color switch is shown but disabled.
    val dynamicColorSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

    // One expanded flag per group, and every group starts collapsed. Plain remember keeps these
    // across recompositions but not across activity recreation, so a rotation collapses all groups
    // again.
    val uiSettingsExpandedState = remember { mutableStateOf(false) }
    val vpnSettingsExpandedState = remember { mutableStateOf(false) }
    val coreSettingsExpandedState = remember { mutableStateOf(false) }
    val muxSettingsExpandedState = remember { mutableStateOf(false) }
    val fragmentSettingsExpandedState = remember { mutableStateOf(false) }
    val observatorySettingsExpandedState = remember { mutableStateOf(false) }
    val advancedSettingsExpandedState = remember { mutableStateOf(false) }
    val modeSettingsExpandedState = remember { mutableStateOf(false) }

    // Every setting state below reads its first value from this object only once, because the
    // remember lambda runs on first composition only. Later changes to the defaults do not reach a
    // screen that is already showing.
    val safeDefault = SettingsManager.SETTING_DEFAULTS_SAFE
    // Boolean settings use optBoolean with the key alone, so a key that is absent from the
    // defaults starts the switch unchecked.
    val speedEnabledState = remember { mutableStateOf(safeDefault.optBoolean(AppConfig.PREF_SPEED_ENABLED)) }
    val confirmRemoveState = remember { mutableStateOf(safeDefault.optBoolean(AppConfig.PREF_CONFIRM_REMOVE)) }
    val doubleColumnDisplayState = remember { mutableStateOf(safeDefault.optBoolean(AppConfig.PREF_DOUBLE_COLUMN_DISPLAY)) }
    val groupAllDisplayState = remember { mutableStateOf(safeDefault.optBoolean(AppConfig.PREF_GROUP_ALL_DISPLAY)) }
    val dynamicColorState = remember { mutableStateOf(safeDefault.optBoolean(AppConfig.PREF_DYNAMIC_COLOR)) }
    // List settings keep the stored value string, not the display label; SettingsListItem gets
    // both lists and this value.
    val languageState = remember { mutableStateOf(safeDefault.optString(AppConfig.PREF_LANGUAGE)) }
    val uiModeNightState = remember { mutableStateOf(safeDefault.optString(AppConfig.PREF_UI_MODE_NIGHT)) }
    val ipv6EnabledState = remember { mutableStateOf(safeDefault.optBoolean(AppConfig.PREF_IPV6_ENABLED)) }
    val preferIpv6State = remember { mutableStateOf(safeDefault.optBoolean(AppConfig.PREF_PREFER_IPV6)) }
    val autoConnectState = remember { mutableStateOf(safeDefault.optBoolean(AppConfig.PREF_AUTO_CONNECT)) }
    val localDnsState = remember { mutableStateOf(safeDefault.optBoolean(AppConfig.PREF_LOCAL_DNS_ENABLED)) }
    val fakeDnsState = remember { mutableStateOf(safeDefault.optBoolean(AppConfig.PREF_FAKE_DNS_ENABLED)) }
    val vpnDnsState = remember { mutableStateOf(safeDefault.optString(AppConfig.PREF_VPN_DNS)) }
    val appendHttpProxyState = remember { mutableStateOf(safeDefault.optBoolean(AppConfig.PREF_APPEND_HTTP_PROXY)) }
    val vpnBypassLanState = remember { mutableStateOf(safeDefault.optString(AppConfig.PREF_VPN_BYPASS_LAN)) }
    val vpnInterfaceAddressState = remember { mutableStateOf(safeDefault.optString(AppConfig.PREF_VPN_INTERFACE_ADDRESS)) }
    val vpnMtuState = remember { mutableStateOf(safeDefault.optString(AppConfig.PREF_VPN_MTU)) }
    // The local proxy switch starts on when the default mode equals AppConfig.VPN. It has no key
    // of its own here and is derived from the mode default.
    val enableLocalProxyState = remember { mutableStateOf(safeDefault.optString(AppConfig.PREF_MODE) == AppConfig.VPN) }
    val useHevTunState = remember { mutableStateOf(safeDefault.optBoolean(AppConfig.PREF_USE_HEV_TUNNEL)) }
    val hevTunLogLevelState = remember { mutableStateOf(safeDefault.optString(AppConfig.PREF_HEV_TUNNEL_LOGLEVEL)) }
    val hevTunRwTimeoutState = remember { mutableStateOf(safeDefault.optString(AppConfig.PREF_HEV_TUNNEL_RW_TIMEOUT)) }
    // Unlike the other switches, sniffing passes an explicit fallback of true, so it starts
    // enabled even if the defaults lack the key.
    val sniffingEnabledState = remember { mutableStateOf(safeDefault.optBoolean(AppConfig.PREF_SNIFFING_ENABLED, true)) }
    val routeOnlyEnabledState = remember { mutableStateOf(safeDefault.optBoolean(AppConfig.PREF_ROUTE_ONLY_ENABLED)) }
    val proxySharingState = remember { mutableStateOf(safeDefault.optBoolean(AppConfig.PREF_PROXY_SHARING)) }
    val dynamicSocksPortState = remember { mutableStateOf(safeDefault.optBoolean(AppConfig.PREF_DYNAMIC_SOCKS_PORT)) }
    val socksPortState = remember { mutableStateOf(safeDefault.optString(AppConfig.PREF_SOCKS_PORT)) }
    val socksUsernameState = remember { mutableStateOf(safeDefault.optString(AppConfig.PREF_SOCKS_USERNAME)) }
    // Holds the SOCKS password as plain text in state; the edit item below masks it with
    // isPassword.
    val socksPasswordState = remember { mutableStateOf(safeDefault.optString(AppConfig.PREF_SOCKS_PASSWORD)) }
    val socksEnableUdpState = remember { mutableStateOf(safeDefault.optBoolean(AppConfig.PREF_SOCKS_ENABLE_UDP)) }
    val remoteDnsState = remember { mutableStateOf(safeDefault.optString(AppConfig.PREF_REMOTE_DNS)) }
    val domesticDnsState = remember { mutableStateOf(safeDefault.optString(AppConfig.PREF_DOMESTIC_DNS)) }
    val dnsHostsState = remember { mutableStateOf(safeDefault.optString(AppConfig.PREF_DNS_HOSTS)) }
    val coreLogLevelState = remember { mutableStateOf(safeDefault.optString(AppConfig.PREF_LOGLEVEL)) }
    val outboundResolveMethodState = remember { mutableStateOf(safeDefault.optString(AppConfig.PREF_OUTBOUND_DOMAIN_RESOLVE_METHOD)) }
    val muxState = remember { mutableStateOf(safeDefault.optBoolean(AppConfig.PREF_MUX_ENABLED)) }
    val muxConcurrencyState = remember { mutableStateOf(safeDefault.optString(AppConfig.PREF_MUX_CONCURRENCY)) }
    val muxXudpConcurrencyState = remember { mutableStateOf(safeDefault.optString(AppConfig.PREF_MUX_XUDP_CONCURRENCY)) }
    val muxXudpQuicState = remember { mutableStateOf(safeDefault.optString(AppConfig.PREF_MUX_XUDP_QUIC)) }
    val fragmentState = remember { mutableStateOf(safeDefault.optBoolean(AppConfig.PREF_FRAGMENT_ENABLED)) }
    val fragmentPacketsState = remember { mutableStateOf(safeDefault.optString(AppConfig.PREF_FRAGMENT_PACKETS)) }
    val fragmentLengthState = remember { mutableStateOf(safeDefault.optString(AppConfig.PREF_FRAGMENT_LENGTH)) }
    val fragmentIntervalState = remember { mutableStateOf(safeDefault.optString(AppConfig.PREF_FRAGMENT_INTERVAL)) }
    val fragmentMaxSplitState = remember { mutableStateOf(safeDefault.optString(AppConfig.PREF_FRAGMENT_MAXSPLIT)) }
    val observatoryLeastPingIntervalState = remember { mutableStateOf(safeDefault.optString(AppConfig.PREF_OBSERVATORY_LEAST_PING_INTERVAL)) }
    val observatoryLeastLoadIntervalState = remember { mutableStateOf(safeDefault.optString(AppConfig.PREF_OBSERVATORY_LEAST_LOAD_INTERVAL)) }
    val observatoryLeastLoadMethodState = remember { mutableStateOf(safeDefault.optString(AppConfig.PREF_OBSERVATORY_LEAST_LOAD_METHOD)) }
    val observatoryLeastLoadSamplingState = remember { mutableStateOf(safeDefault.optString(AppConfig.PREF_OBSERVATORY_LEAST_LOAD_SAMPLING)) }
    val observatoryLeastLoadTimeoutState = remember { mutableStateOf(safeDefault.optString(AppConfig.PREF_OBSERVATORY_LEAST_LOAD_TIMEOUT)) }
    // Backs the advanced is-booted switch and is read only by that switch.
    val isBootedState = remember { mutableStateOf(safeDefault.optBoolean(AppConfig.PREF_IS_BOOTED)) }
    val delayTestUrlState = remember { mutableStateOf(safeDefault.optString(AppConfig.PREF_DELAY_TEST_URL)) }
    val realPingConcurrencyState = remember { mutableStateOf(safeDefault.optString(AppConfig.PREF_REAL_PING_CONCURRENCY)) }
    val ipApiUrlState = remember { mutableStateOf(safeDefault.optString(AppConfig.PREF_IP_API_URL)) }
    // The current mode value. Comparing it with AppConfig.VPN gives isVpn, which gates most items
    // in the VPN group.
    val modeState = remember { mutableStateOf(safeDefault.optString(AppConfig.PREF_MODE)) }
    // The root mode and LAN sharing switches share the same root-check flow further down; these
    // states change only through it or by being switched off.
    val enableRootModeState = remember { mutableStateOf(safeDefault.optBoolean(AppConfig.PREF_ENABLE_ROOT_MODE)) }
    val lanSharingState = remember { mutableStateOf(safeDefault.optBoolean(AppConfig.PREF_ROOT_LAN_SHARING)) }
    // Collecting the view model's flow makes the screen recompose when system VPN settings become
    // available or unavailable. This controls whether that menu item is shown at all.
    val systemVpnSettingsAvailableState: State<Boolean> = viewModel.systemVpnSettingsAvailable.collectAsState()

    // Display labels and stored values come as matching resource array pairs, one pair per list
    // setting. They are passed together as entryList and valueList, and they are re-read on each
    // recomposition so they follow the current locale.
    val languageEntries = stringArrayResource(R.array.language_entries).toList()
    val languageValues = stringArrayResource(R.array.language_values).toList()
    val uiModeNightEntries = stringArrayResource(R.array.ui_mode_night_entries).toList()
    val uiModeNightValues = stringArrayResource(R.array.ui_mode_night_values).toList()
    val bypassLanEntries = stringArrayResource(R.array.vpn_bypass_lan_entries).toList()
    val bypassLanValues = stringArrayResource(R.array.vpn_bypass_lan_values).toList()
    val interfaceAddrEntries = stringArrayResource(R.array.vpn_interface_address_entries).toList()
    val interfaceAddrValues = stringArrayResource(R.array.vpn_interface_address_values).toList()
    val hevLogEntries = stringArrayResource(R.array.hev_tunnel_loglevel_entries).toList()
    val hevLogValues = stringArrayResource(R.array.hev_tunnel_loglevel_values).toList()
    val coreLogLevelEntries = stringArrayResource(R.array.core_loglevel_entries).toList()
    val coreLogLevelValues = stringArrayResource(R.array.core_loglevel_values).toList()
    val outboundResolveEntries = stringArrayResource(R.array.outbound_domain_resolve_method_entries).toList()
    val outboundResolveValues = stringArrayResource(R.array.outbound_domain_resolve_method_values).toList()
    val xudpQuicEntries = stringArrayResource(R.array.mux_xudp_quic_entries).toList()
    val xudpQuicValues = stringArrayResource(R.array.mux_xudp_quic_values).toList()
    val fragmentPacketsEntries = stringArrayResource(R.array.fragment_packets_entries).toList()
    val fragmentPacketsValues = stringArrayResource(R.array.fragment_packets_values).toList()
    val observatoryLeastLoadMethodEntries = stringArrayResource(R.array.observatory_least_load_method_entries).toList()
    val observatoryLeastLoadMethodValues = stringArrayResource(R.array.observatory_least_load_method_values).toList()
    val modeEntries = stringArrayResource(R.array.mode_entries).toList()
    val modeValues = stringArrayResource(R.array.mode_values).toList()

    // Settings that only apply in VPN mode, and the local proxy the HEV tunnel depends on
    val isVpn = modeState.value == AppConfig.VPN
    // The HEV tunnel options apply only when both VPN mode and the HEV switch are on. For example,
    // mode VPN with HEV on gives true, and any other mode with HEV on gives false.
    val hevTunEnabled = isVpn && useHevTunState.value
    // While the HEV tunnel is active, the local proxy is treated as required; this disables the
    // local proxy switch so the user cannot turn it off.
    val localProxyForced = hevTunEnabled
    // Proxy-dependent items are enabled when the proxy is forced or switched on by the user. For
    // example, with VPN mode, HEV on and the local proxy switch off, this is still true because of
    // the forced path.
    val effectiveLocalProxy = localProxyForced || enableLocalProxyState.value

    // The top bar holds the title and a back arrow that calls onBackClick; the scrolling content
    // sits inside the scaffold padding.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.title_settings)) },
                navigationIcon = {
                    IconButton(onClick = onBackClick) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
            )
        },
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScrollbar(scrollState)
                .verticalScroll(scrollState),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // UI Settings
            CollapsiblePreferenceGroupHeader(
                title = stringResource(R.string.title_ui_settings),
                expanded = uiSettingsExpandedState.value,
                onExpandedChange = { uiSettingsExpandedState.value = it },
            )

            // Items are only composed while their group is expanded. Their states live above the
            // Scaffold, so collapsing and reopening a group keeps any edits made earlier on this
            // screen.
            if (uiSettingsExpandedState.value) {
                // Only updates local state; no manager is called for this switch.
                SettingsSwitchItem(
                    title = stringResource(R.string.title_pref_speed_enabled),
                    summary = stringResource(R.string.summary_pref_speed_enabled),
                    checked = speedEnabledState.value,
                    onCheckedChange = { speedEnabledState.value = it },
                )

                SettingsSwitchItem(
                    title = stringResource(R.string.title_pref_confirm_remove),
                    summary = stringResource(R.string.summary_pref_confirm_remove),
                    checked = confirmRemoveState.value,
                    onCheckedChange = { confirmRemoveState.value = it },
                )

                // After updating its state, the switch calls
                // SettingsChangeManager.makeSetupGroupTab() so the group tab layout is rebuilt for
                // the new display mode.
                SettingsSwitchItem(
                    title = stringResource(R.string.title_pref_double_column_display),
                    summary = stringResource(R.string.summary_pref_double_column_display),
                    checked = doubleColumnDisplayState.value,
                    onCheckedChange = {
                        doubleColumnDisplayState.value = it
                        SettingsChangeManager.makeSetupGroupTab()
                    },
                )

                // Same pattern as double-column display: update the state first, then ask
                // SettingsChangeManager to set up the group tab again.
                SettingsSwitchItem(
                    title = stringResource(R.string.title_pref_group_all_display),
                    summary = stringResource(R.string.summary_pref_group_all_display),
                    checked = groupAllDisplayState.value,
                    onCheckedChange = {
                        groupAllDisplayState.value = it
                        SettingsChangeManager.makeSetupGroupTab()
                    },
                )

                // Applies the change at once through ThemeManager as well as in state. It is
                // disabled below Android 12, where dynamic color is unsupported.
                SettingsSwitchItem(
                    title = stringResource(R.string.title_pref_dynamic_color),
                    summary = stringResource(R.string.summary_pref_dynamic_color),
                    checked = dynamicColorState.value,
                    onCheckedChange = {
                        dynamicColorState.value = it
                        ThemeManager.setDynamicColorEnabled(it)
                    },
                    enabled = dynamicColorSupported,
                )

                // Language
                val languageTitle = stringResource(R.string.title_language)

                // Selecting a language stores the value string and passes the same value to
                // AppLocaleManager.setApplicationLanguage, which applies it to the app.
                SettingsListItem(
                    title = languageTitle,
                    entryList = languageEntries,
                    valueList = languageValues,
                    value = languageState.value,
                    onValueChange = {
                        languageState.value = it
                        AppLocaleManager.setApplicationLanguage(it)
                    },
                )

                // Ui_mode_night

                SettingsListItem(
                    title = stringResource(R.string.title_pref_ui_mode_night),
                    entryList = uiModeNightEntries,
                    valueList = uiModeNightValues,
                    value = uiModeNightState.value,
                    onValueChange = {
                        uiModeNightState.value = it
                        ThemeManager.setThemeMode(it)
                    },
                )

            }

            // VPN Settings
            CollapsiblePreferenceGroupHeader(
                title = stringResource(R.string.title_vpn_settings),
                expanded = vpnSettingsExpandedState.value,
                onExpandedChange = { vpnSettingsExpandedState.value = it },
            )

            // VPN group. Most items here need isVpn, and some need further conditions, so in a
            // non-VPN mode they stay visible but disabled.
            if (vpnSettingsExpandedState.value) {
                // IPv6 switches are always editable and change only their own state.
                SettingsSwitchItem(
                    title = stringResource(R.string.title_pref_ipv6_enabled),
                    summary = stringResource(R.string.summary_pref_ipv6_enabled),
                    checked = ipv6EnabledState.value,
                    onCheckedChange = { ipv6EnabledState.value = it },
                )

                SettingsSwitchItem(
                    title = stringResource(R.string.title_pref_prefer_ipv6),
                    summary = stringResource(R.string.summary_pref_prefer_ipv6),
                    checked = preferIpv6State.value,
                    onCheckedChange = { preferIpv6State.value = it },
                )

                // Besides updating state, every toggle is forwarded to the host through
                // onAutoConnectChanged with the new value.
                SettingsSwitchItem(
                    title = stringResource(R.string.manvpn_autoconnect_title),
                    summary = stringResource(R.string.manvpn_autoconnect_summary),
                    checked = autoConnectState.value,
                    onCheckedChange = {
                        autoConnectState.value = it
                        onAutoConnectChanged(it)
                    },
                )

                // Local DNS only applies in VPN mode. Its value also decides which of fake DNS and
                // VPN DNS below can be edited.
                SettingsSwitchItem(
                    title = stringResource(R.string.title_pref_local_dns_enabled),
                    summary = stringResource(R.string.summary_pref_local_dns_enabled),
                    checked = localDnsState.value,
                    onCheckedChange = { localDnsState.value = it },
                    enabled = isVpn,
                )

                // Fake DNS needs both VPN mode and local DNS. For example, VPN mode with local DNS
                // off leaves this switch disabled, whatever its checked value.
                SettingsSwitchItem(
                    title = stringResource(R.string.title_pref_fake_dns_enabled),
                    summary = stringResource(R.string.summary_pref_fake_dns_enabled),
                    checked = fakeDnsState.value,
                    onCheckedChange = { fakeDnsState.value = it },
                    enabled = isVpn && localDnsState.value,
                )

                // This item is enabled exactly when local DNS is off in VPN mode, the opposite of
                // fake DNS; in VPN mode only one of the two is editable at a time.
                SettingsEditItem(
                    title = stringResource(R.string.title_pref_vpn_dns),
                    value = vpnDnsState.value,
                    onValueChange = { vpnDnsState.value = it },
                    enabled = isVpn && !localDnsState.value,
                )

                // Appending the HTTP proxy depends on the local proxy, so it uses
                // effectiveLocalProxy. Turning the local proxy off in the core group also clears
                // this flag.
                SettingsSwitchItem(
                    title = stringResource(R.string.title_pref_append_http_proxy),
                    summary = stringResource(R.string.summary_pref_append_http_proxy),
                    checked = appendHttpProxyState.value,
                    onCheckedChange = { appendHttpProxyState.value = it },
                    enabled = effectiveLocalProxy,
                )

                // Bypass LAN stores a value from vpn_bypass_lan_values and is editable only in VPN
                // mode.
                SettingsListItem(
                    title = stringResource(R.string.title_pref_vpn_bypass_lan),
                    entryList = bypassLanEntries,
                    valueList = bypassLanValues,
                    value = vpnBypassLanState.value,
                    onValueChange = { vpnBypassLanState.value = it },
                    enabled = isVpn,
                )

                // The interface address choice is stored as one of the
                // vpn_interface_address_values strings and is editable only in VPN mode.
                SettingsListItem(
                    title = stringResource(R.string.title_pref_vpn_interface_address),
                    entryList = interfaceAddrEntries,
                    valueList = interfaceAddrValues,
                    value = vpnInterfaceAddressState.value,
                    onValueChange = { vpnInterfaceAddressState.value = it },
                    enabled = isVpn,
                )

                // MTU is kept as a string; isNumberInput only changes the input field, and the
                // text is not parsed here.
                SettingsEditItem(
                    title = stringResource(R.string.title_pref_vpn_mtu),
                    value = vpnMtuState.value,
                    onValueChange = { vpnMtuState.value = it },
                    enabled = isVpn,
                    isNumberInput = true,
                )

                // HEV tunnel switch, editable only in VPN mode. Switching it on also turns the
                // local proxy on if it was off; switching it off leaves the local proxy as it was.
                SettingsSwitchItem(
                    title = stringResource(R.string.title_pref_use_hev_tunnel),
                    summary = stringResource(R.string.summary_pref_use_hev_tunnel),
                    checked = useHevTunState.value,
                    onCheckedChange = {
                        useHevTunState.value = it
                        if (it && !enableLocalProxyState.value) {
                            // Sets the user's local proxy state on as well, so the switch already
                            // shows on if HEV is later turned off and the proxy is no longer
                            // forced.
                            enableLocalProxyState.value = true
                        }
                    },
                    enabled = isVpn,
                )

                // HEV log level is editable only while hevTunEnabled holds, meaning VPN mode plus
                // the HEV switch.
                SettingsListItem(
                    title = stringResource(R.string.title_pref_hev_tunnel_loglevel),
                    entryList = hevLogEntries,
                    valueList = hevLogValues,
                    value = hevTunLogLevelState.value,
                    onValueChange = { hevTunLogLevelState.value = it },
                    enabled = hevTunEnabled,
                )

                // Read/write timeout follows the same hevTunEnabled gate as the HEV log level and
                // is kept as an unparsed numeric string.
                SettingsEditItem(
                    title = stringResource(R.string.title_pref_hev_tunnel_rw_timeout),
                    value = hevTunRwTimeoutState.value,
                    onValueChange = { hevTunRwTimeoutState.value = it },
                    enabled = hevTunEnabled,
                    isNumberInput = true,
                )
            }

            // Core Settings
            CollapsiblePreferenceGroupHeader(
                title = stringResource(R.string.title_core_settings),
                expanded = coreSettingsExpandedState.value,
                onExpandedChange = { coreSettingsExpandedState.value = it },
            )


            // Core group. The local proxy and SOCKS items depend on effectiveLocalProxy; the DNS,
            // log and resolve items are always editable.
            if (coreSettingsExpandedState.value) {
                // Sniffing and route-only switches change only their own states; route-only does
                // not depend on sniffing here.
                SettingsSwitchItem(
                    title = stringResource(R.string.title_pref_sniffing_enabled),
                    summary = stringResource(R.string.summary_pref_sniffing_enabled),
                    checked = sniffingEnabledState.value,
                    onCheckedChange = { sniffingEnabledState.value = it },
                )
                // Route-only is always editable and has no dependency on other states in this
                // screen.
                SettingsSwitchItem(
                    title = stringResource(R.string.title_pref_route_only_enabled),
                    summary = stringResource(R.string.summary_pref_route_only_enabled),
                    checked = routeOnlyEnabledState.value,
                    onCheckedChange = { routeOnlyEnabledState.value = it },
                )
                // Enable Local Proxy
                SettingsSwitchItem(
                    title = stringResource(R.string.title_pref_enable_local_proxy),
                    summary = stringResource(R.string.summary_pref_enable_local_proxy),
                    checked = enableLocalProxyState.value,
                    onCheckedChange = {
                        if (!localProxyForced) {
                            // The guard repeats the item's enabled flag, so a change can never go
                            // through while HEV forces the proxy on.
                            enableLocalProxyState.value = it
                            // Switching the local proxy off also clears the append-HTTP-proxy
                            // flag, because that option needs the proxy; switching it on does not
                            // restore the flag.
                            if (!it && appendHttpProxyState.value) {
                                appendHttpProxyState.value = false
                            }
                        }
                    },
                    enabled = !localProxyForced,
                )

                // Proxy sharing, dynamic port, credentials and UDP all depend on the local proxy,
                // so each is gated on effectiveLocalProxy.
                SettingsSwitchItem(
                    title = stringResource(R.string.title_pref_proxy_sharing_enabled),
                    summary = stringResource(R.string.summary_pref_proxy_sharing_enabled),
                    checked = proxySharingState.value,
                    onCheckedChange = { proxySharingState.value = it },
                    enabled = effectiveLocalProxy,
                )

                // When this is on, the fixed SOCKS port field below is disabled.
                SettingsSwitchItem(
                    title = stringResource(R.string.title_pref_dynamic_socks_port),
                    summary = stringResource(R.string.summary_pref_dynamic_socks_port),
                    checked = dynamicSocksPortState.value,
                    onCheckedChange = { dynamicSocksPortState.value = it },
                    enabled = effectiveLocalProxy,
                )

                // The fixed port can only be edited when the local proxy is effective and dynamic
                // port is off. For example, with proxy on and dynamic port on, it is disabled.
                SettingsEditItem(
                    title = stringResource(R.string.title_pref_socks_port),
                    value = socksPortState.value,
                    onValueChange = { socksPortState.value = it },
                    enabled = effectiveLocalProxy && !dynamicSocksPortState.value,
                    isNumberInput = true,
                )

                // Username is editable whenever the local proxy is effective, forced or not.
                SettingsEditItem(
                    title = stringResource(R.string.title_pref_socks_username),
                    value = socksUsernameState.value,
                    onValueChange = { socksUsernameState.value = it },
                    enabled = effectiveLocalProxy,
                )

                // isPassword masks the entered text; the value is still kept as a plain string in
                // state.
                SettingsEditItem(
                    title = stringResource(R.string.title_pref_socks_password),
                    value = socksPasswordState.value,
                    onValueChange = { socksPasswordState.value = it },
                    enabled = effectiveLocalProxy,
                    isPassword = true,
                )

                // UDP over SOCKS follows the same effectiveLocalProxy gate as the other SOCKS
                // items.
                SettingsSwitchItem(
                    title = stringResource(R.string.title_pref_socks_enable_udp),
                    summary = stringResource(R.string.summary_pref_socks_enable_udp),
                    checked = socksEnableUdpState.value,
                    onCheckedChange = { socksEnableUdpState.value = it },
                    enabled = effectiveLocalProxy,
                )

                // Remote DNS, domestic DNS and DNS hosts have no enabled condition, so they stay
                // editable in every mode.
                SettingsEditItem(
                    title = stringResource(R.string.title_pref_remote_dns),
                    value = remoteDnsState.value,
                    onValueChange = { remoteDnsState.value = it },
                )

                // Domestic DNS is free text with no validation in this screen.
                SettingsEditItem(
                    title = stringResource(R.string.title_pref_domestic_dns),
                    value = domesticDnsState.value,
                    onValueChange = { domesticDnsState.value = it },
                )

                // DNS hosts is free text and is stored exactly as typed.
                SettingsEditItem(
                    title = stringResource(R.string.title_pref_dns_hosts),
                    value = dnsHostsState.value,
                    onValueChange = { dnsHostsState.value = it },
                )


                // Core log level stores one of core_loglevel_values and is always editable.
                SettingsListItem(
                    title = stringResource(R.string.title_core_loglevel),
                    entryList = coreLogLevelEntries,
                    valueList = coreLogLevelValues,
                    value = coreLogLevelState.value,
                    onValueChange = { coreLogLevelState.value = it },
                )

                // The outbound domain resolve method stores one of its resource values and is
                // always editable.
                SettingsListItem(
                    title = stringResource(R.string.title_outbound_domain_resolve_method),
                    entryList = outboundResolveEntries,
                    valueList = outboundResolveValues,
                    value = outboundResolveMethodState.value,
                    onValueChange = { outboundResolveMethodState.value = it },
                )

            }

            // Mux Settings
            CollapsiblePreferenceGroupHeader(
                title = stringResource(R.string.title_mux_settings),
                expanded = muxSettingsExpandedState.value,
                onExpandedChange = { muxSettingsExpandedState.value = it },
            )

            // Mux group. The mux switch gates every other item in it.
            if (muxSettingsExpandedState.value) {
                // Mux enable flag; while it is off, concurrency and XUDP items are disabled.
                SettingsSwitchItem(
                    title = stringResource(R.string.title_pref_mux_enabled),
                    summary = stringResource(R.string.summary_pref_mux_enabled),
                    checked = muxState.value,
                    onCheckedChange = { muxState.value = it },
                )

                // Mux concurrency is a numeric string, editable only while mux is on.
                SettingsEditItem(
                    title = stringResource(R.string.title_pref_mux_concurrency),
                    value = muxConcurrencyState.value,
                    onValueChange = { muxConcurrencyState.value = it },
                    enabled = muxState.value,
                    isNumberInput = true,
                )

                // Parses the XUDP concurrency text to choose whether the QUIC option applies; text
                // that does not parse counts as -1. For example, "8" gives 8 and enables QUIC
                // handling, while "-1" or "abc" give -1 and disable it.
                val muxXudpConcurrencyInt = muxXudpConcurrencyState.value.toIntOrNull() ?: -1
                // Editing this field recomposes the screen, so muxXudpConcurrencyInt and the QUIC
                // item's enabled state update on each keystroke.
                SettingsEditItem(
                    title = stringResource(R.string.title_pref_mux_xudp_concurrency),
                    value = muxXudpConcurrencyState.value,
                    onValueChange = { muxXudpConcurrencyState.value = it },
                    enabled = muxState.value,
                    isNumberInput = true,
                )

                // The XUDP QUIC choice needs mux on and a non-negative XUDP concurrency. For
                // example, mux on with concurrency "0" enables it, and mux on with "-1" disables
                // it.
                SettingsListItem(
                    title = stringResource(R.string.title_pref_mux_xudp_quic),
                    entryList = xudpQuicEntries,
                    valueList = xudpQuicValues,
                    value = muxXudpQuicState.value,
                    onValueChange = { muxXudpQuicState.value = it },
                    enabled = muxState.value && muxXudpConcurrencyInt >= 0,
                )
            }

            // Fragment Settings
            CollapsiblePreferenceGroupHeader(
                title = stringResource(R.string.title_fragment_settings),
                expanded = fragmentSettingsExpandedState.value,
                onExpandedChange = { fragmentSettingsExpandedState.value = it },
            )

            // Fragment group. The fragment switch gates all its other items.
            if (fragmentSettingsExpandedState.value) {
                // This is the only switch here without a summary line.
                SettingsSwitchItem(
                    title = stringResource(R.string.title_pref_fragment_enabled),
                    checked = fragmentState.value,
                    onCheckedChange = { fragmentState.value = it },
                )

                // Packets choice, length, interval and max split are editable only while
                // fragmenting is on.
                SettingsListItem(
                    title = stringResource(R.string.title_pref_fragment_packets),
                    entryList = fragmentPacketsEntries,
                    valueList = fragmentPacketsValues,
                    value = fragmentPacketsState.value,
                    onValueChange = { fragmentPacketsState.value = it },
                    enabled = fragmentState.value,
                )
                // Length and interval are plain text fields without isNumberInput, so any
                // characters can be typed.
                SettingsEditItem(
                    title = stringResource(R.string.title_pref_fragment_length),
                    value = fragmentLengthState.value,
                    onValueChange = { fragmentLengthState.value = it },
                    enabled = fragmentState.value,
                )
                // Interval is free text and is not validated in this screen.
                SettingsEditItem(
                    title = stringResource(R.string.title_pref_fragment_interval),
                    value = fragmentIntervalState.value,
                    onValueChange = { fragmentIntervalState.value = it },
                    enabled = fragmentState.value,
                )

                // Max split is the only fragment field that uses numeric input.
                SettingsEditItem(
                    title = stringResource(R.string.title_pref_fragment_maxsplit),
                    value = fragmentMaxSplitState.value,
                    onValueChange = { fragmentMaxSplitState.value = it },
                    enabled = fragmentState.value,
                    isNumberInput = true,
                )
            }

            // Observatory Settings
            CollapsiblePreferenceGroupHeader(
                title = stringResource(R.string.title_observatory_settings),
                expanded = observatorySettingsExpandedState.value,
                onExpandedChange = { observatorySettingsExpandedState.value = it },
            )

            // Observatory group. Its duration and sampling fields pass through view model
            // validators before reaching state.
            if (observatorySettingsExpandedState.value) {
                // Each keystroke goes to validateObservatoryDuration. A non-null result becomes
                // the new state, and null discards the edit, so the field keeps its previous text.
                SettingsEditItem(
                    title = stringResource(R.string.title_pref_observatory_least_ping_interval),
                    value = observatoryLeastPingIntervalState.value,
                    onValueChange = {
                        viewModel.validateObservatoryDuration(it)?.let { validated ->
                            observatoryLeastPingIntervalState.value = validated
                        }
                    },
                )

                // The least-load interval uses the same duration validator and the same
                // discard-on-null behavior.
                SettingsEditItem(
                    title = stringResource(R.string.title_pref_observatory_least_load_interval),
                    value = observatoryLeastLoadIntervalState.value,
                    onValueChange = {
                        viewModel.validateObservatoryDuration(it)?.let { validated ->
                            observatoryLeastLoadIntervalState.value = validated
                        }
                    },
                )

                // Least-load method stores one of its resource values and has no validation or
                // gating.
                SettingsListItem(
                    title = stringResource(R.string.title_pref_observatory_least_load_method),
                    entryList = observatoryLeastLoadMethodEntries,
                    valueList = observatoryLeastLoadMethodValues,
                    value = observatoryLeastLoadMethodState.value,
                    onValueChange = { observatoryLeastLoadMethodState.value = it },
                )

                // Sampling uses validateObservatorySampling instead of the duration validator,
                // again keeping the old text when the result is null.
                SettingsEditItem(
                    title = stringResource(R.string.title_pref_observatory_least_load_sampling),
                    value = observatoryLeastLoadSamplingState.value,
                    onValueChange = {
                        viewModel.validateObservatorySampling(it)?.let { validated ->
                            observatoryLeastLoadSamplingState.value = validated
                        }
                    },
                    isNumberInput = true,
                )

                // The least-load timeout is validated as a duration, like the two interval fields.
                SettingsEditItem(
                    title = stringResource(R.string.title_pref_observatory_least_load_timeout),
                    value = observatoryLeastLoadTimeoutState.value,
                    onValueChange = {
                        viewModel.validateObservatoryDuration(it)?.let { validated ->
                            observatoryLeastLoadTimeoutState.value = validated
                        }
                    },
                )
            }

            // Advanced Settings
            CollapsiblePreferenceGroupHeader(
                title = stringResource(R.string.title_advanced),
                expanded = advancedSettingsExpandedState.value,
                onExpandedChange = { advancedSettingsExpandedState.value = it },
            )

            // Advanced group. Items here have no enabled conditions; one is shown or hidden
            // depending on view model state.
            if (advancedSettingsExpandedState.value) {
                // The is-booted switch changes only its own state.
                SettingsSwitchItem(
                    title = stringResource(R.string.title_pref_is_booted),
                    summary = stringResource(R.string.summary_pref_is_booted),
                    checked = isBootedState.value,
                    onCheckedChange = { isBootedState.value = it },
                )

                // The system VPN settings entry is shown only while the view model reports it as
                // available; tapping it calls onSystemVpnSettingsClicked.
                if (systemVpnSettingsAvailableState.value) {
                    SettingsMenuItem(
                        title = stringResource(R.string.title_system_vpn_settings),
                        summary = stringResource(R.string.summary_system_vpn_settings),
                        onClick = onSystemVpnSettingsClicked,
                    )
                }

                // Delay test URL, real ping concurrency and IP API URL are stored as typed; only
                // the concurrency field uses numeric input.
                SettingsEditItem(
                    title = stringResource(R.string.title_pref_delay_test_url),
                    value = delayTestUrlState.value,
                    onValueChange = { delayTestUrlState.value = it },
                )

                // Real ping concurrency is a numeric string and is not parsed in this screen.
                SettingsEditItem(
                    title = stringResource(R.string.title_pref_real_ping_concurrency),
                    value = realPingConcurrencyState.value,
                    onValueChange = { realPingConcurrencyState.value = it },
                    isNumberInput = true,
                )

                // The IP API URL is free text with no validation here.
                SettingsEditItem(
                    title = stringResource(R.string.title_pref_ip_api_url),
                    value = ipApiUrlState.value,
                    onValueChange = { ipApiUrlState.value = it },
                )

            }

            // Mode Settings
            CollapsiblePreferenceGroupHeader(
                title = stringResource(R.string.title_mode_settings),
                expanded = modeSettingsExpandedState.value,
                onExpandedChange = { modeSettingsExpandedState.value = it },
            )

            // Mode group: mode selection, a help link, and two root-dependent switches.
            if (modeSettingsExpandedState.value) {
                // Changing the mode updates modeState, and isVpn is recomputed on the next
                // recomposition. VPN-only items are re-gated, but none of their stored values are
                // reset.
                SettingsListItem(
                    title = stringResource(R.string.title_mode),
                    entryList = modeEntries,
                    valueList = modeValues,
                    value = modeState.value,
                    onValueChange = {
                        modeState.value = it
                    },
                )
                // Add Mode Help item
                SettingsMenuItem(
                    title = stringResource(R.string.title_mode_help),
                    onClick = onModeHelpClicked,
                )

                // Turning root mode on without a cached root grant asks the view model to check
                // and request root. Turning it on with a cached grant, or turning it off, sets the
                // state directly.
                SettingsSwitchItem(
                    title = stringResource(R.string.title_root_mode_enabled),
                    summary = stringResource(R.string.summary_root_mode_enabled),
                    checked = enableRootModeState.value,
                    onCheckedChange = { newValue ->
                        if (newValue && !RootManager.cachedRoot()) {
                            // The state turns true only inside the callback, so if root is never
                            // granted the switch stays off.
                            viewModel.checkAndRequestRoot {
                                enableRootModeState.value = true
                            }
                        } else {
                            // Reached when switching off or when root is already cached; no root
                            // check is made on this path.
                            enableRootModeState.value = newValue
                        }
                    },
                )

                // LAN sharing uses the same root-gated pattern as root mode, but keeps its own
                // state and makes its own request.
                SettingsSwitchItem(
                    title = stringResource(R.string.title_root_lan_sharing),
                    summary = stringResource(R.string.summary_root_lan_sharing),
                    checked = lanSharingState.value,
                    onCheckedChange = { newValue ->
                        if (newValue && !RootManager.cachedRoot()) {
                            // As with root mode, the switch turns on only after
                            // checkAndRequestRoot invokes the callback.
                            viewModel.checkAndRequestRoot {
                                lanSharingState.value = true
                            }
                        } else {
                            // Turning LAN sharing off, or on with cached root, needs no root
                            // check.
                            lanSharingState.value = newValue
                        }
                    },
                )
            }


            // A fixed 24dp gap after the last group, followed by NavigationBarsSpacer, pads the
            // end of the scrolling column.
            Spacer(modifier = Modifier.height(24.dp))
            NavigationBarsSpacer()

        }
    }
}
