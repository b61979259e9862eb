/*
 * View model of the settings screen: a loading flag for the top bar, whether the platform has a
 * VPN settings screen to open, the edit filters of the observatory fields, and the root request
 * behind the root switches.
 */
package com.belvetec.ang.ui.settings

import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.lifecycle.viewModelScope
import com.belvetec.ang.root.RootManager
import com.belvetec.ang.ui.base.BaseViewModel
import com.belvetec.ang.util.LogUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SettingsViewModel(application: Application) : BaseViewModel(application) {

    private val _isLoading = MutableStateFlow(false)

    /** True while a root request runs. */
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /** True when some activity answers Settings.ACTION_VPN_SETTINGS; checked once per screen. */
    val systemVpnSettingsAvailable: StateFlow<Boolean> = MutableStateFlow(
        app.packageManager.queryIntentActivities(
            Intent(Settings.ACTION_VPN_SETTINGS),
            PackageManager.MATCH_DEFAULT_ONLY
        ).isNotEmpty()
    ).asStateFlow()

    /**
     * Filter for the observatory interval and timeout fields, applied on every keystroke: returns
     * the text when it is a duration such as "3m", "30s", "1h30m" or "500ms", or one being typed
     * ("", "1h3"), and null to refuse the edit.
     */
    fun validateObservatoryDuration(text: String): String? =
        text.takeIf { DURATION_PREFIX.matches(it) }

    /**
     * Filter for the least-load sampling field: the number of recent results to weigh, so only
     * digits ("" while the field is being retyped). Returns null to refuse the edit.
     */
    fun validateObservatorySampling(text: String): String? =
        text.takeIf { SAMPLING_PREFIX.matches(it) }

    /**
     * Asks for root off the main thread with isLoading on, and calls [onGranted] on the main
     * thread only when root was granted.
     */
    fun checkAndRequestRoot(onGranted: () -> Unit) {
        viewModelScope.launch {
            _isLoading.value = true
            val granted = try {
                withContext(Dispatchers.IO) { RootManager.requestRoot() }
            } finally {
                _isLoading.value = false
            }
            if (granted) {
                onGranted()
            } else {
                LogUtil.i(TAG, "Settings: root not granted")
            }
        }
    }

    private companion object {
        const val TAG = "com.manvpn.android"

        /** Whole number-and-unit parts, then at most one number still waiting for its unit. */
        val DURATION_PREFIX = Regex("(\\d+(ms|h|m|s))*\\d*")

        /** At most four digits. */
        val SAMPLING_PREFIX = Regex("\\d{0,4}")
    }
}
