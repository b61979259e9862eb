/*
 * Every function takes a Compose state holder as an argument and either returns its current value
 * or replaces it, so the holders belong to the caller and nothing is kept at file level. Reading
 * .value during composition registers the calling composable as a reader, so a later write through
 * the matching setter schedules that composable to recompose. Text values are kept as raw strings,
 * and Booleans are plain on/off values. The two functions that take read-only State have no
 * setter, so their values can only change through whoever holds the mutable source.
 *
 * Also gives settings-screen state holders named property aliases and builds the settings top
 * bar. Each alias is a private extension on a MutableState of String or Boolean. It reads and
 * writes that holder's value directly, so a write through an alias acts exactly like a write to
 * value, including notifying compositions that read it. The top bar wraps the shared AppTopBar
 * with the settings title, the back callback and the current loading flag.
 *
 * SettingsContent builds the settings screen as a scrolling column of collapsible groups:
 * interface, VPN, core, mux, fragment, observatory, advanced and mode. Each setting is a state
 * that SettingsScreen hands in. Each item's callback writes that state, and some also call
 * ThemeManager, AppLocaleManager, SettingsChangeManager, a host callback or the view model. Flags
 * such as isVpn, hevTunEnabled and effectiveLocalProxy are derived by SettingsScreen on every
 * recomposition and decide which items are enabled. Some toggles also change other states, for
 * example when the HEV tunnel forces the local proxy on.
 */
package com.belvetec.ang.ui.settings

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.belvetec.ang.R
import com.belvetec.ang.handler.AppLocaleManager
import com.belvetec.ang.handler.SettingsChangeManager
import com.belvetec.ang.root.RootManager
import com.belvetec.ang.ui.compose.AppTopBar
import com.belvetec.ang.ui.compose.CollapsiblePreferenceGroupHeader
import com.belvetec.ang.ui.compose.NavigationBarsSpacer
import com.belvetec.ang.ui.compose.SettingsEditItem
import com.belvetec.ang.ui.compose.SettingsListItem
import com.belvetec.ang.ui.compose.SettingsMenuItem
import com.belvetec.ang.ui.compose.SettingsSwitchItem
import com.belvetec.ang.ui.compose.ThemeManager
import com.belvetec.ang.ui.compose.verticalScrollbar

// Read and write helpers for the state holders behind the settings screen's toggles and text fields.
private fun isLoading(isLoadingState: State<Boolean>): Boolean {
    // The parameter is read-only State, so this file can observe the loading flag but never change
    // it.
    return isLoadingState.value
}

/**
 * Like isLoading, this is typed as read-only State, and no matching setter exists here.
 */
private fun systemVpnSettingsAvailable(systemVpnSettingsAvailableState: State<Boolean>): Boolean {
    return systemVpnSettingsAvailableState.value
}

/**
 * The expanded flags come in getter and setter pairs. Each function works only on the instance it
 * is given, so a toggle round-trips only if the caller passes the same holder to both.
 */
private fun uiSettingsExpanded(uiSettingsExpandedState: MutableState<Boolean>): Boolean {
    return uiSettingsExpandedState.value
}

/**
 * The assignment is unconditional. Whether readers recompose when the new value equals the old one
 * depends on the mutation policy the holder was created with, and these helpers do not choose it.
 */
private fun setUiSettingsExpanded(uiSettingsExpandedState: MutableState<Boolean>, value: Boolean) {
    uiSettingsExpandedState.value = value
}

private fun vpnSettingsExpanded(vpnSettingsExpandedState: MutableState<Boolean>): Boolean {
    return vpnSettingsExpandedState.value
}

private fun setVpnSettingsExpanded(vpnSettingsExpandedState: MutableState<Boolean>, value: Boolean) {
    vpnSettingsExpandedState.value = value
}

/**
 * This setter is declared before its getter, unlike the other pairs, and declaration order has no
 * effect on behaviour.
 */
private fun setCoreSettingsExpanded(coreSettingsExpandedState: MutableState<Boolean>, value: Boolean) {
    coreSettingsExpandedState.value = value
}

private fun coreSettingsExpanded(coreSettingsExpandedState: MutableState<Boolean>): Boolean {
    return coreSettingsExpandedState.value
}

private fun muxSettingsExpanded(muxSettingsExpandedState: MutableState<Boolean>): Boolean {
    return muxSettingsExpandedState.value
}

private fun setMuxSettingsExpanded(muxSettingsExpandedState: MutableState<Boolean>, value: Boolean) {
    muxSettingsExpandedState.value = value
}

private fun fragmentSettingsExpanded(fragmentSettingsExpandedState: MutableState<Boolean>): Boolean {
    return fragmentSettingsExpandedState.value
}

private fun setFragmentSettingsExpanded(fragmentSettingsExpandedState: MutableState<Boolean>, value: Boolean) {
    fragmentSettingsExpandedState.value = value
}

private fun observatorySettingsExpanded(observatorySettingsExpandedState: MutableState<Boolean>): Boolean {
    return observatorySettingsExpandedState.value
}

private fun setObservatorySettingsExpanded(observatorySettingsExpandedState: MutableState<Boolean>, value: Boolean) {
    observatorySettingsExpandedState.value = value
}

private fun advancedSettingsExpanded(advancedSettingsExpandedState: MutableState<Boolean>): Boolean {
    return advancedSettingsExpandedState.value
}

private fun setAdvancedSettingsExpanded(advancedSettingsExpandedState: MutableState<Boolean>, value: Boolean) {
    advancedSettingsExpandedState.value = value
}

private fun modeSettingsExpanded(modeSettingsExpandedState: MutableState<Boolean>): Boolean {
    return modeSettingsExpandedState.value
}

private fun setModeSettingsExpanded(modeSettingsExpandedState: MutableState<Boolean>, value: Boolean) {
    modeSettingsExpandedState.value = value
}

/**
 * To flip a toggle, a caller reads it with this getter and writes the negation with setLocalDns.
 * Nothing here does the flip in one call.
 */
private fun localDns(localDnsState: MutableState<Boolean>): Boolean {
    return localDnsState.value
}

private fun setLocalDns(localDnsState: MutableState<Boolean>, value: Boolean) {
    localDnsState.value = value
}

private fun fakeDns(fakeDnsState: MutableState<Boolean>): Boolean {
    return fakeDnsState.value
}

private fun setFakeDns(fakeDnsState: MutableState<Boolean>, value: Boolean) {
    fakeDnsState.value = value
}

private fun appendHttpProxy(appendHttpProxyState: MutableState<Boolean>): Boolean {
    return appendHttpProxyState.value
}

private fun setAppendHttpProxy(appendHttpProxyState: MutableState<Boolean>, value: Boolean) {
    appendHttpProxyState.value = value
}

/**
 * Text settings are carried as String, so partial input survives between edits. Nothing here
 * trims, parses or validates, so an empty string or text such as "abc" is returned exactly as
 * stored.
 */
private fun vpnDns(vpnDnsState: MutableState<String>): String {
    return vpnDnsState.value
}

private fun setVpnDns(vpnDnsState: MutableState<String>, value: String) {
    vpnDnsState.value = value
}

private fun vpnBypassLan(vpnBypassLanState: MutableState<String>): String {
    return vpnBypassLanState.value
}

private fun setVpnBypassLan(vpnBypassLanState: MutableState<String>, value: String) {
    vpnBypassLanState.value = value
}

private fun vpnInterfaceAddress(vpnInterfaceAddressState: MutableState<String>): String {
    return vpnInterfaceAddressState.value
}

private fun setVpnInterfaceAddress(vpnInterfaceAddressState: MutableState<String>, value: String) {
    vpnInterfaceAddressState.value = value
}

/**
 * The value stays a String here even where it reads as a number. Turning "1500" into 1500, and
 * handling a failed conversion, are left to the caller.
 */
private fun vpnMtu(vpnMtuState: MutableState<String>): String {
    return vpnMtuState.value
}

private fun setVpnMtu(vpnMtuState: MutableState<String>, value: String) {
    vpnMtuState.value = value
}

private fun mux(muxState: MutableState<Boolean>): Boolean {
    return muxState.value
}

private fun setMux(muxState: MutableState<Boolean>, value: Boolean) {
    muxState.value = value
}

/**
 * The raw-text rule from vpnMtu applies: a value such as "-1" or "" is stored and read back
 * unchanged.
 */
private fun muxConcurrency(muxConcurrencyState: MutableState<String>): String {
    return muxConcurrencyState.value
}

private fun setMuxConcurrency(muxConcurrencyState: MutableState<String>, value: String) {
    muxConcurrencyState.value = value
}

private fun muxXudpConcurrency(muxXudpConcurrencyState: MutableState<String>): String {
    return muxXudpConcurrencyState.value
}

private fun setMuxXudpConcurrency(muxXudpConcurrencyState: MutableState<String>, value: String) {
    muxXudpConcurrencyState.value = value
}

private fun muxXudpQuic(muxXudpQuicState: MutableState<String>): String {
    return muxXudpQuicState.value
}

private fun setMuxXudpQuic(muxXudpQuicState: MutableState<String>, value: String) {
    muxXudpQuicState.value = value
}

private fun fragment(fragmentState: MutableState<Boolean>): Boolean {
    return fragmentState.value
}

private fun setFragment(fragmentState: MutableState<Boolean>, value: Boolean) {
    fragmentState.value = value
}

/**
 * Each fragment holder is independent, so setting fragmentPackets leaves fragmentLength,
 * fragmentInterval and fragmentMaxSplit untouched. Any consistency between them is not enforced
 * here.
 */
private fun fragmentPackets(fragmentPacketsState: MutableState<String>): String {
    return fragmentPacketsState.value
}

private fun setFragmentPackets(fragmentPacketsState: MutableState<String>, value: String) {
    fragmentPacketsState.value = value
}

private fun fragmentLength(fragmentLengthState: MutableState<String>): String {
    return fragmentLengthState.value
}

private fun setFragmentLength(fragmentLengthState: MutableState<String>, value: String) {
    fragmentLengthState.value = value
}

private fun fragmentInterval(fragmentIntervalState: MutableState<String>): String {
    return fragmentIntervalState.value
}

private fun setFragmentInterval(fragmentIntervalState: MutableState<String>, value: String) {
    fragmentIntervalState.value = value
}

private fun fragmentMaxSplit(fragmentMaxSplitState: MutableState<String>): String {
    return fragmentMaxSplitState.value
}

private fun setFragmentMaxSplit(fragmentMaxSplitState: MutableState<String>, value: String) {
    fragmentMaxSplitState.value = value
}

/**
 * The five least-ping and least-load values each live in their own holder and share no state.
 */
private fun observatoryLeastPingInterval(observatoryLeastPingIntervalState: MutableState<String>): String {
    return observatoryLeastPingIntervalState.value
}

private fun setObservatoryLeastPingInterval(observatoryLeastPingIntervalState: MutableState<String>, value: String) {
    observatoryLeastPingIntervalState.value = value
}

private fun observatoryLeastLoadInterval(observatoryLeastLoadIntervalState: MutableState<String>): String {
    return observatoryLeastLoadIntervalState.value
}

private fun setObservatoryLeastLoadInterval(observatoryLeastLoadIntervalState: MutableState<String>, value: String) {
    observatoryLeastLoadIntervalState.value = value
}

private fun observatoryLeastLoadMethod(observatoryLeastLoadMethodState: MutableState<String>): String {
    return observatoryLeastLoadMethodState.value
}

private fun setObservatoryLeastLoadMethod(observatoryLeastLoadMethodState: MutableState<String>, value: String) {
    observatoryLeastLoadMethodState.value = value
}

private fun observatoryLeastLoadSampling(observatoryLeastLoadSamplingState: MutableState<String>): String {
    return observatoryLeastLoadSamplingState.value
}

private fun setObservatoryLeastLoadSampling(observatoryLeastLoadSamplingState: MutableState<String>, value: String) {
    observatoryLeastLoadSamplingState.value = value
}

private fun observatoryLeastLoadTimeout(observatoryLeastLoadTimeoutState: MutableState<String>): String {
    return observatoryLeastLoadTimeoutState.value
}

private fun setObservatoryLeastLoadTimeout(observatoryLeastLoadTimeoutState: MutableState<String>, value: String) {
    observatoryLeastLoadTimeoutState.value = value
}

/**
 * Any String can be written with setMode and read back, including one outside whatever choices the
 * screen offers.
 */
private fun mode(modeState: MutableState<String>): String {
    return modeState.value
}

private fun setMode(modeState: MutableState<String>, value: String) {
    modeState.value = value
}

/**
 * This Boolean is read directly, and no check ties it to other flags such as lanSharing.
 */
private fun enableRootMode(enableRootModeState: MutableState<Boolean>): Boolean {
    return enableRootModeState.value
}

private fun setEnableRootMode(enableRootModeState: MutableState<Boolean>, value: Boolean) {
    enableRootModeState.value = value
}

private fun lanSharing(lanSharingState: MutableState<Boolean>): Boolean {
    return lanSharingState.value
}

/**
 * Like every setter in the file, this returns Unit and reports nothing, so a caller cannot tell
 * from the call whether the value changed.
 */
private fun setLanSharing(lanSharingState: MutableState<Boolean>, value: Boolean) {
    lanSharingState.value = value
}

// Accessors that read and write the settings screen's state holders.

private var MutableState<String>.hevTunLogLevel: String
    get() = value
    set(value) { this.value = value }

/**
 * Like every String alias, this resolves to the receiver's single value. Reading hevTunRwTimeout
 * and hevTunLogLevel on one holder gives the same string, so callers must pick the intended
 * holder.
 */
private var MutableState<String>.hevTunRwTimeout: String
    get() = value
    set(value) { this.value = value }

/**
 * Boolean aliases follow the same rule. A write here and a write through any other Boolean alias
 * on the same holder overwrite each other.
 */
private var MutableState<Boolean>.useHevTun: Boolean
    get() = value
    set(value) { this.value = value }

private var MutableState<Boolean>.enableLocalProxy: Boolean
    get() = value
    set(value) { this.value = value }

/**
 * The port is kept as text, and the setter stores any string as given, empty included,
 * without parsing or range checks.
 */
private var MutableState<String>.socksPort: String
    get() = value
    set(value) { this.value = value }

private var MutableState<Boolean>.dynamicSocksPort: Boolean
    get() = value
    set(value) { this.value = value }

private var MutableState<String>.socksUsername: String
    get() = value
    set(value) { this.value = value }

private var MutableState<String>.socksPassword: String
    get() = value
    set(value) { this.value = value }

private var MutableState<Boolean>.socksEnableUdp: Boolean
    get() = value
    set(value) { this.value = value }

private var MutableState<Boolean>.proxySharing: Boolean
    get() = value
    set(value) { this.value = value }

private var MutableState<Boolean>.speedEnabled: Boolean
    get() = value
    set(value) { this.value = value }

private var MutableState<Boolean>.confirmRemove: Boolean
    get() = value
    set(value) { this.value = value }

private var MutableState<Boolean>.doubleColumnDisplay: Boolean
    get() = value
    set(value) { this.value = value }

private var MutableState<Boolean>.groupAllDisplay: Boolean
    get() = value
    set(value) { this.value = value }

private var MutableState<String>.language: String
    get() = value
    set(value) { this.value = value }

private var MutableState<String>.uiModeNight: String
    get() = value
    set(value) { this.value = value }

private var MutableState<Boolean>.dynamicColor: Boolean
    get() = value
    set(value) { this.value = value }

private var MutableState<Boolean>.ipv6Enabled: Boolean
    get() = value
    set(value) { this.value = value }

private var MutableState<Boolean>.preferIpv6: Boolean
    get() = value
    set(value) { this.value = value }

private var MutableState<Boolean>.autoConnect: Boolean
    get() = value
    set(value) { this.value = value }

private var MutableState<Boolean>.sniffingEnabled: Boolean
    get() = value
    set(value) { this.value = value }

private var MutableState<Boolean>.routeOnlyEnabled: Boolean
    get() = value
    set(value) { this.value = value }

private var MutableState<String>.remoteDns: String
    get() = value
    set(value) { this.value = value }

private var MutableState<String>.domesticDns: String
    get() = value
    set(value) { this.value = value }

private var MutableState<String>.dnsHosts: String
    get() = value
    set(value) { this.value = value }

private var MutableState<String>.coreLogLevel: String
    get() = value
    set(value) { this.value = value }

private var MutableState<String>.outboundResolveMethod: String
    get() = value
    set(value) { this.value = value }

private var MutableState<Boolean>.isBooted: Boolean
    get() = value
    set(value) { this.value = value }

private var MutableState<String>.delayTestUrl: String
    get() = value
    set(value) { this.value = value }

private var MutableState<String>.realPingConcurrency: String
    get() = value
    set(value) { this.value = value }

private var MutableState<String>.ipApiUrl: String
    get() = value
    set(value) { this.value = value }

/**
 * Taking State instead of a plain Boolean moves the read of isLoading.value into this composable,
 * so a change to the flag recomposes the top bar without the caller having read it.
 */
@Composable
fun SettingsTopBar(onBackClick: () -> Unit, isLoading: State<Boolean>) {
    AppTopBar(
        title = stringResource(R.string.title_settings),
        onBackClick = onBackClick,
        isLoading = isLoading.value
    )
}

/**
 * The item column of the settings screen. Every state comes from SettingsScreen, which creates it
 * (MMKV-backed for stored settings, so each write below is persisted at once) and derives the
 * flags; the names below give them the ones the column uses. List settings get their entries and
 * values as aligned lists.
 */
@Composable
fun SettingsContent(
    innerPadding: PaddingValues,
    scrollState: ScrollState,
    expandUi: MutableState<Boolean>,
    savedSpeedEnabled: MutableState<Boolean>,
    savedConfirmRemove: MutableState<Boolean>,
    savedDoubleColumnDisplay: MutableState<Boolean>,
    savedGroupAllDisplay: MutableState<Boolean>,
    savedDynamicColor: MutableState<Boolean>,
    isDynamicColorSupported: Boolean,
    languageEntries: List<String>,
    languageValues: List<String>,
    uiModeNightEntries: List<String>,
    uiModeNightValues: List<String>,
    savedUiModeNight: MutableState<String>,
    expandVpn: MutableState<Boolean>,
    savedIpv6: MutableState<Boolean>,
    savedPreferIpv6: MutableState<Boolean>,
    savedAutoConnect: MutableState<Boolean>,
    onAutoConnectChanged: (Boolean) -> Unit,
    savedLocalDns: MutableState<Boolean>,
    useVpnMode: Boolean,
    savedFakeDns: MutableState<Boolean>,
    savedVpnDns: MutableState<String>,
    savedAppendHttpProxy: MutableState<Boolean>,
    isCurrentlyLocalProxyEnabled: Boolean,
    vpnBypassLanEntries: List<String>,
    vpnBypassLanValues: List<String>,
    savedVpnBypassLan: MutableState<String>,
    vpnInterfaceAddressConfigIndexEntries: List<String>,
    vpnInterfaceAddressConfigIndexValues: List<String>,
    savedVpnInterfaceAddress: MutableState<String>,
    savedVpnMtu: MutableState<String>,
    savedUseHevTun: MutableState<Boolean>,
    savedEnableLocalProxy: MutableState<Boolean>,
    hevTunnelLoglevelEntries: List<String>,
    hevTunnelLoglevelValues: List<String>,
    savedHevTunLogLevel: MutableState<String>,
    useHevTun: Boolean,
    savedHevTunRwTimeout: MutableState<String>,
    expandCore: MutableState<Boolean>,
    savedSniffingEnabled: MutableState<Boolean>,
    savedRouteOnly: MutableState<Boolean>,
    isLocalProxyForcedEnabled: Boolean,
    savedProxySharing: MutableState<Boolean>,
    savedDynamicSocksPort: MutableState<Boolean>,
    savedSocksPort: MutableState<String>,
    savedSocksUsername: MutableState<String>,
    savedSocksPassword: MutableState<String>,
    savedSocksEnableUdp: MutableState<Boolean>,
    savedRemoteDns: MutableState<String>,
    savedDomesticDns: MutableState<String>,
    savedDnsHosts: MutableState<String>,
    coreLoglevelEntries: List<String>,
    coreLoglevelValues: List<String>,
    savedCoreLogLevel: MutableState<String>,
    outboundDomainResolveMethodEntries: List<String>,
    outboundDomainResolveMethodValues: List<String>,
    savedOutboundDomainResolveMethod: MutableState<String>,
    expandMux: MutableState<Boolean>,
    savedMux: MutableState<Boolean>,
    savedMuxConcurrency: MutableState<String>,
    savedMuxXudpConcurrency: MutableState<String>,
    muxXudpConcurrencyInt: Int,
    muxXudpQuicEntries: List<String>,
    muxXudpQuicValues: List<String>,
    savedMuxXudpQuic: MutableState<String>,
    expandFragment: MutableState<Boolean>,
    savedFragment: MutableState<Boolean>,
    fragmentPacketsEntries: List<String>,
    fragmentPacketsValues: List<String>,
    savedFragmentPackets: MutableState<String>,
    savedFragmentLength: MutableState<String>,
    savedFragmentInterval: MutableState<String>,
    savedFragmentMaxSplit: MutableState<String>,
    expandObservatory: MutableState<Boolean>,
    viewModel: SettingsViewModel,
    savedObservatoryLeastPingInterval: MutableState<String>,
    savedObservatoryLeastLoadInterval: MutableState<String>,
    observatoryLeastLoadMethodEntries: List<String>,
    observatoryLeastLoadMethodValues: List<String>,
    savedObservatoryLeastLoadMethod: MutableState<String>,
    savedObservatoryLeastLoadSampling: MutableState<String>,
    savedObservatoryLeastLoadTimeout: MutableState<String>,
    expandAdvanced: MutableState<Boolean>,
    savedIsBooted: MutableState<Boolean>,
    onSystemVpnSettingsClicked: () -> Unit,
    savedDelayTestUrl: MutableState<String>,
    savedRealPingConcurrency: MutableState<String>,
    savedIpApiUrl: MutableState<String>,
    expandMode: MutableState<Boolean>,
    modeEntries: List<String>,
    modeValues: List<String>,
    savedMode: MutableState<String>,
    onModeHelpClicked: () -> Unit,
    savedEnableRootMode: MutableState<Boolean>,
    savedLanSharing: MutableState<Boolean>,
    savedLanguage: MutableState<String>,
    systemVpnSettingsAvailable: Boolean,
) {
    // The column's names for the states and flags SettingsScreen passes in.
    val uiSettingsExpandedState = expandUi
    val vpnSettingsExpandedState = expandVpn
    val coreSettingsExpandedState = expandCore
    val muxSettingsExpandedState = expandMux
    val fragmentSettingsExpandedState = expandFragment
    val observatorySettingsExpandedState = expandObservatory
    val advancedSettingsExpandedState = expandAdvanced
    val modeSettingsExpandedState = expandMode

    val dynamicColorSupported = isDynamicColorSupported
    val speedEnabledState = savedSpeedEnabled
    val confirmRemoveState = savedConfirmRemove
    val doubleColumnDisplayState = savedDoubleColumnDisplay
    val groupAllDisplayState = savedGroupAllDisplay
    val dynamicColorState = savedDynamicColor
    // List settings keep the stored value string, not the display label; SettingsListItem gets
    // both lists and this value.
    val languageState = savedLanguage
    val uiModeNightState = savedUiModeNight
    val ipv6EnabledState = savedIpv6
    val preferIpv6State = savedPreferIpv6
    val autoConnectState = savedAutoConnect
    val localDnsState = savedLocalDns
    val fakeDnsState = savedFakeDns
    val vpnDnsState = savedVpnDns
    val appendHttpProxyState = savedAppendHttpProxy
    val vpnBypassLanState = savedVpnBypassLan
    val vpnInterfaceAddressState = savedVpnInterfaceAddress
    val vpnMtuState = savedVpnMtu
    val enableLocalProxyState = savedEnableLocalProxy
    val useHevTunState = savedUseHevTun
    val hevTunLogLevelState = savedHevTunLogLevel
    val hevTunRwTimeoutState = savedHevTunRwTimeout
    val sniffingEnabledState = savedSniffingEnabled
    val routeOnlyEnabledState = savedRouteOnly
    val proxySharingState = savedProxySharing
    val dynamicSocksPortState = savedDynamicSocksPort
    val socksPortState = savedSocksPort
    val socksUsernameState = savedSocksUsername
    // Holds the SOCKS password as plain text in state; the edit item below masks it with
    // isPassword.
    val socksPasswordState = savedSocksPassword
    val socksEnableUdpState = savedSocksEnableUdp
    val remoteDnsState = savedRemoteDns
    val domesticDnsState = savedDomesticDns
    val dnsHostsState = savedDnsHosts
    val coreLogLevelState = savedCoreLogLevel
    val outboundResolveMethodState = savedOutboundDomainResolveMethod
    val muxState = savedMux
    val muxConcurrencyState = savedMuxConcurrency
    val muxXudpConcurrencyState = savedMuxXudpConcurrency
    val muxXudpQuicState = savedMuxXudpQuic
    val fragmentState = savedFragment
    val fragmentPacketsState = savedFragmentPackets
    val fragmentLengthState = savedFragmentLength
    val fragmentIntervalState = savedFragmentInterval
    val fragmentMaxSplitState = savedFragmentMaxSplit
    val observatoryLeastPingIntervalState = savedObservatoryLeastPingInterval
    val observatoryLeastLoadIntervalState = savedObservatoryLeastLoadInterval
    val observatoryLeastLoadMethodState = savedObservatoryLeastLoadMethod
    val observatoryLeastLoadSamplingState = savedObservatoryLeastLoadSampling
    val observatoryLeastLoadTimeoutState = savedObservatoryLeastLoadTimeout
    val isBootedState = savedIsBooted
    val delayTestUrlState = savedDelayTestUrl
    val realPingConcurrencyState = savedRealPingConcurrency
    val ipApiUrlState = savedIpApiUrl
    val modeState = savedMode
    val enableRootModeState = savedEnableRootMode
    val lanSharingState = savedLanSharing
    // Whether the system VPN settings menu item is shown at all; kept as State for the item below.
    val systemVpnSettingsAvailableState = rememberUpdatedState(systemVpnSettingsAvailable)

    // Display labels and stored values come as matching resource array pairs, one pair per list
    // setting. They are passed together as entryList and valueList.
    val bypassLanEntries = vpnBypassLanEntries
    val bypassLanValues = vpnBypassLanValues
    val interfaceAddrEntries = vpnInterfaceAddressConfigIndexEntries
    val interfaceAddrValues = vpnInterfaceAddressConfigIndexValues
    val hevLogEntries = hevTunnelLoglevelEntries
    val hevLogValues = hevTunnelLoglevelValues
    val coreLogLevelEntries = coreLoglevelEntries
    val coreLogLevelValues = coreLoglevelValues
    val outboundResolveEntries = outboundDomainResolveMethodEntries
    val outboundResolveValues = outboundDomainResolveMethodValues
    val xudpQuicEntries = muxXudpQuicEntries
    val xudpQuicValues = muxXudpQuicValues

    // Settings that only apply in VPN mode, and the local proxy the HEV tunnel depends on
    val isVpn = useVpnMode
    // The HEV tunnel options apply only when both VPN mode and the HEV switch are on. For example,
    // mode VPN with HEV on gives true, and any other mode with HEV on gives false.
    val hevTunEnabled = useHevTun
    // While the HEV tunnel is active, the local proxy is treated as required; this disables the
    // local proxy switch so the user cannot turn it off.
    val localProxyForced = isLocalProxyForcedEnabled
    // Proxy-dependent items are enabled when the proxy is forced or switched on by the user. For
    // example, with VPN mode, HEV on and the local proxy switch off, this is still true because of
    // the forced path.
    val effectiveLocalProxy = isCurrentlyLocalProxyEnabled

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

                // The QUIC item below uses muxXudpConcurrencyInt, which SettingsScreen parses from
                // this text (text that does not parse counts as 8 there).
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
