/*
 * Every function takes a Compose state holder as an argument and either returns its current value
 * or replaces it, so the holders belong to the caller and nothing is kept at file level. Reading
 * .value during composition registers the calling composable as a reader, so a later write through
 * the matching setter schedules that composable to recompose. Text values are kept as raw strings,
 * and Booleans are plain on/off values. The two functions that take read-only State have no
 * setter, so their values can only change through whoever holds the mutable source.
 */
package com.belvetec.ang.ui.settings

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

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
