/*
 * Connects the hotspot screen to the shared HotspotManager. The ViewModel feeds service running
 * status from broadcasts into HotspotManager, polls tether state every two seconds, and copies
 * each HotspotManager.state emission into uiState. onAction either calls HotspotManager directly
 * or queues a HotspotViewModelEvent for the View. Data moves in one loop: action, then
 * HotspotManager, then state, then uiState, so onAction never writes uiState itself. Everything
 * set up in init is undone in onCleared.
 */
package com.belvetec.ang.ui.main

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewModelScope
import com.belvetec.ang.handler.HotspotManager
import com.belvetec.ang.handler.displayProxyAddress
import com.belvetec.ang.handler.needsHotspotPermission
import com.belvetec.ang.helper.MessageHelper
import com.belvetec.ang.ui.base.BaseViewModel
import com.belvetec.ang.ui.base.ViewModelEvent
import com.belvetec.ang.util.LogUtil
import com.belvetec.ang.util.Utils
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * ViewModel for the hotspot screen. The sharing engine itself lives in
 * [HotspotManager]; this ViewModel only:
 *
 * - Mirrors [HotspotManager.state] into [HotspotUiState] for Compose
 * - Translates [HotspotAction]s into [HotspotManager] calls, or into
 *   [HotspotViewModelEvent]s when the View has to call an OS API
 *   (permission requests, opening system Settings)
 */
class HotspotViewModel(application: Application) : BaseViewModel(application) {

    /**
     * These are requests for OS work that the ViewModel cannot do itself. They go through
     * sendEvent rather than uiState, so the View gets each one as a separate event, not as a held
     * state value.
     */
    sealed interface HotspotViewModelEvent : ViewModelEvent {
        data object RequestHotspotPermission : HotspotViewModelEvent
        data object OpenAppSettings : HotspotViewModelEvent
        data object OpenTetherSettings : HotspotViewModelEvent
    }

    private val _uiState = MutableStateFlow(HotspotUiState())
    val uiState: StateFlow<HotspotUiState> = _uiState.asStateFlow()

    /** Tracks whether the VPN service is running from its status broadcasts. */
    private val serviceReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A null intent or a missing key reads as null or 0, which matches no branch, so such
            // broadcasts leave the VPN flag unchanged.
            when (intent?.getIntExtra("key", 0)) {
                11, 31 ->
                    HotspotManager.setVpnRunning(true)
                12, 41 ->
                    HotspotManager.setVpnRunning(false)
            }
        }
    }

    init {
        val filter = IntentFilter("com.manvpn.android.action.activity")
        // onCleared unregisters this same receiver object, so it must stay a single instance
        // field.
        ContextCompat.registerReceiver(app, serviceReceiver, filter, Utils.receiverFlags())
        // Ask the service for its current running state right away.
        MessageHelper.sendMsg2Service(app, 1, "")
        // Refresh tether state now rather than waiting for the first poll below.
        HotspotManager.refreshTetherState(app)

        // Poll tether state every two seconds. Keyed to viewModelScope, so it
        // stops automatically in onCleared.
        viewModelScope.launch {
            while (isActive) {
                // The delay comes before the refresh because init has already refreshed once.
                // isActive ends the loop when the scope is cancelled.
                delay(2000)
                HotspotManager.refreshTetherState(app)
            }
        }

        viewModelScope.launch {
            // The collection lasts for the ViewModel's lifetime. copy keeps any HotspotUiState
            // field not listed here at its current value.
            HotspotManager.state.collect { managerState ->
                _uiState.update {
                    // displayProxyAddress is derived from the mode and both detected tether
                    // addresses, so it is recomputed whenever any of the three changes.
                    it.copy(
                        mode = managerState.mode,
                        hotspotType = managerState.hotspotType,
                        sharing = managerState.sharing,
                        vpnRunning = managerState.vpnRunning,
                        ssid = managerState.ssid,
                        password = managerState.password,
                        proxyAddress = managerState.proxyAddress,
                        displayProxyAddress = displayProxyAddress(
                            managerState.mode,
                            managerState.detectedWifiTetherAddress,
                            managerState.detectedUsbTetherAddress,
                        ),
                        usbTetheringOn = managerState.usbTetheringOn,
                        errorResId = managerState.errorResId,
                    )
                }
            }
        }
    }

    /**
     * Each teardown step is wrapped in runCatching, so a failing service message cannot skip
     * unregistering the receiver, and neither failure can skip super.onCleared.
     */
    override fun onCleared() {
        runCatching {
            MessageHelper.sendMsg2Service(app, 2, "")
        }.onFailure { LogUtil.e("com.manvpn.android", "Hotspot: failed to unregister service client", it) }
        runCatching { app.unregisterReceiver(serviceReceiver) }
            .onFailure { LogUtil.e("com.manvpn.android", "Hotspot: failed to unregister service receiver", it) }
        super.onCleared()
    }

    fun onAction(action: HotspotAction) {
        when (action) {
            HotspotAction.ToggleSharing -> {
                val current = _uiState.value
                // STARTING counts as on, so a tap during startup stops sharing instead of starting
                // it twice. Permission is checked only on the start path, for the current mode and
                // hotspot type.
                if (current.sharing == HotspotManager.Sharing.ON ||
                    current.sharing == HotspotManager.Sharing.STARTING
                ) {
                    HotspotManager.stopSharing()
                } else if (needsHotspotPermission(current.mode, current.hotspotType)) {
                    sendEvent(HotspotViewModelEvent.RequestHotspotPermission)
                } else {
                    HotspotManager.startSharing(app)
                }
            }
            // The permission flow returns here and starts sharing without checking
            // needsHotspotPermission again.
            HotspotAction.PermissionGranted -> HotspotManager.startSharing(app)
            is HotspotAction.PermissionDenied -> HotspotManager.reportPermissionDenied(action.permanentlyDenied)
            HotspotAction.RetryPermission -> sendEvent(HotspotViewModelEvent.RequestHotspotPermission)
            HotspotAction.OpenAppSettings -> sendEvent(HotspotViewModelEvent.OpenAppSettings)
            is HotspotAction.SetMode -> HotspotManager.setMode(action.mode)
            is HotspotAction.SetHotspotType -> HotspotManager.setHotspotType(action.type)
            HotspotAction.OpenTetherSettings -> sendEvent(HotspotViewModelEvent.OpenTetherSettings)
            HotspotAction.RefreshUsb -> HotspotManager.refreshTetherState(app)
            HotspotAction.DismissError -> HotspotManager.clearError()
        }
    }

    /**
     * send can suspend, so it runs in a viewModelScope coroutine, which keeps onAction
     * non-suspending.
     */
    private fun sendEvent(event: HotspotViewModelEvent) {
        viewModelScope.launch { _viewModelEvent.send(event) }
    }
}
