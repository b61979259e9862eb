/*
 * Reads of stored settings that code outside the settings screen needs.
 */
package com.belvetec.ang.handler

object SettingsManager {
    /** True when the mode setting ("pref_mode") is "VPN", its default, rather than proxy-only. */
    fun isVpnMode(): Boolean = MmkvManager.decodeSettingsString("pref_mode", "VPN") == "VPN"
}
