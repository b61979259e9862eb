/*
 * Reads and writes the app's settings in the MMKV "SETTING" store, and reads the selected server
 * from the "MAIN" store and its profile from the "PROFILE_FULL_CONFIG" store. The two composable
 * helpers give Compose a state that writes through to the store.
 */
package com.belvetec.ang.handler

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.util.LogUtil
import com.tencent.mmkv.MMKV
import org.json.JSONObject

object MmkvManager {
    private const val ID_MAIN = "MAIN"
    private const val ID_SETTING = "SETTING"
    /** Server profiles, written by the larger product as JSON per guid. */
    private const val ID_PROFILE_FULL_CONFIG = "PROFILE_FULL_CONFIG"
    private const val KEY_SELECTED_SERVER = "selected_server"

    /** Looked up on each use, so a store opened after MMKV.initialize is always the current one. */
    private val mainStorage get() = MMKV.mmkvWithID(ID_MAIN, MMKV.MULTI_PROCESS_MODE)
    private val settingsStorage get() = MMKV.mmkvWithID(ID_SETTING, MMKV.MULTI_PROCESS_MODE)

    /** Guid of the selected server profile, or null when none is selected. */
    fun getSelectServer(): String? = mainStorage.decodeString(KEY_SELECTED_SERVER)

    /** The stored profile for [guid], or null when it is missing or unreadable. */
    fun decodeServerConfig(guid: String): ProfileItem? {
        val json = MMKV.mmkvWithID(ID_PROFILE_FULL_CONFIG, MMKV.MULTI_PROCESS_MODE).decodeString(guid) ?: return null
        return try {
            ProfileItem(JSONObject(json).getString("remarks"))
        } catch (e: Exception) {
            LogUtil.e("com.manvpn.android", "MmkvManager: unreadable profile $guid", e)
            null
        }
    }

    fun decodeSettingsString(key: String): String? = settingsStorage.decodeString(key)

    fun decodeSettingsString(key: String, defaultValue: String?): String? =
        settingsStorage.decodeString(key, defaultValue)

    fun decodeSettingsBool(key: String, defaultValue: Boolean = false): Boolean =
        settingsStorage.decodeBool(key, defaultValue)

    fun encodeSettings(key: String, value: String?): Boolean = settingsStorage.encode(key, value)

    fun encodeSettings(key: String, value: Boolean): Boolean = settingsStorage.encode(key, value)

    fun encodeSettings(key: String, value: Int): Boolean = settingsStorage.encode(key, value)

    fun encodeSettings(key: String, value: Long): Boolean = settingsStorage.encode(key, value)

    /** A Boolean setting as Compose state; every assignment is stored at once. */
    @Composable
    fun rememberMmkvBool(key: String, defaultValue: Boolean): MutableState<Boolean> =
        remember(key) { StoredState(decodeSettingsBool(key, defaultValue)) { encodeSettings(key, it) } }

    /** A String setting as Compose state; every assignment is stored at once. */
    @Composable
    fun rememberMmkvString(key: String, defaultValue: String): MutableState<String> =
        remember(key) {
            StoredState(decodeSettingsString(key, defaultValue) ?: defaultValue) { encodeSettings(key, it) }
        }

    /**
     * Compose state that passes each new value to [store] before publishing it.
     */
    private class StoredState<T>(initial: T, private val store: (T) -> Unit) : MutableState<T> {
        private val state = mutableStateOf(initial)

        override var value: T
            get() = state.value
            set(newValue) {
                store(newValue)
                state.value = newValue
            }

        override fun component1(): T = value

        override fun component2(): (T) -> Unit = { value = it }
    }
}
