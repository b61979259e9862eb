/*
 * Shows a Compose screen for sharing the running VPN over a Wi-Fi hotspot or USB tethering, with
 * the proxy address, the sharing status, any error and its recovery buttons. Every value shown
 * comes from HotspotViewModel's uiState flow, and every user input goes back as a HotspotAction
 * through onAction, so the activity keeps no screen state of its own. Permission requests go
 * through requestHotspotPermission, which turns the base class's grant and deny callbacks into
 * actions. On each recomposition, the mode, the hotspot type and the sharing state decide which
 * rows, hints and buttons appear.
 */
package com.belvetec.ang.ui.main

import android.os.Bundle
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.belvetec.ang.R
import com.belvetec.ang.enums.PermissionType
import com.belvetec.ang.handler.HotspotManager
import com.belvetec.ang.ui.base.HelperBaseComponentActivity
import com.belvetec.ang.ui.compose.AppDivider
import com.belvetec.ang.ui.compose.AppTopBar
import kotlinx.coroutines.launch

/**
 * Screen host for hotspot sharing: it renders uiState and forwards user choices, while the view
 * model decides what each action does.
 */
class HotspotActivity : HelperBaseComponentActivity() {

    /**
     * Scoped to the activity by viewModels(), so the same instance and its state survive
     * configuration changes such as rotation.
     */
    internal val viewModel: HotspotViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Observation is started once here rather than in onStart, because repeatOnLifecycle
        // already restarts the inner block on every start.
        observeViewModel()
    }

    private fun observeViewModel() {
        // The outer launch lives as long as the activity; repeatOnLifecycle cancels the inner
        // block when the activity drops below STARTED and relaunches it on the next start, so no
        // work runs while the screen is hidden.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                observeViewModelBlock(this@HotspotActivity)
            }
        }
    }

    /**
     * Public so it can be called from outside the composable tree; the result is never handled
     * here but is passed to the view model as PermissionGranted or PermissionDenied.
     */
    fun requestHotspotPermission() {
        // The permanentlyDenied flag is passed through unchanged, so the view model can tell a
        // retryable denial from one that needs the app settings page.
        checkAndRequestPermissionWithResult(
            PermissionType.LOCATION_HOTSPOT,
            onGranted = { viewModel.onAction(HotspotAction.PermissionGranted) },
            onDenied = { permanentlyDenied ->
                viewModel.onAction(HotspotAction.PermissionDenied(permanentlyDenied))
            }
        )
    }

    @Composable
    override fun ScreenContent() {
        // collectAsStateWithLifecycle stops collecting below STARTED, and each new uiState value
        // recomposes the whole screen.
        val uiState by viewModel.uiState.collectAsStateWithLifecycle()

        // The top bar's navigate action only finishes the activity; sharing itself is not stopped
        // by leaving this screen.
        Scaffold(
            topBar = {
                AppTopBar(
                    title = stringResource(R.string.manvpn_hotspot_proxy_title),
                    onBackClick = { finish() }
                )
            }
        ) { innerPadding ->
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
                    .consumeWindowInsets(innerPadding)
                    .imePadding(),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // Items use fixed keys so the list keeps each item's identity when the conditional
                // "details" and "tether-settings" items appear or disappear.
                item(key = "proxy_hotspot") {
                    Column(modifier = Modifier.padding(horizontal = 4.dp, vertical = 4.dp)) {
                        Text(
                            text = stringResource(
                                R.string.manvpn_hotspot_proxy_address,
                                uiState.displayProxyAddress
                            ),
                            style = MaterialTheme.typography.bodyLarge
                        )
                        // The order of the when branches matters: USB is checked first, so in USB
                        // mode the hotspot type is ignored; for example, mode USB with type SYSTEM
                        // still shows the USB steps.
                        Text(
                            text = stringResource(
                                when {
                                    uiState.mode == HotspotManager.Mode.USB ->
                                        R.string.manvpn_hotspot_usb_steps
                                    uiState.hotspotType == HotspotManager.HotspotType.SYSTEM ->
                                        R.string.manvpn_hotspot_system_howto
                                    else -> R.string.manvpn_hotspot_proxy_howto
                                }
                            ),
                            modifier = Modifier.padding(top = 8.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }

                item(key = "sharing") {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(16.dp),
                        color = MaterialTheme.colorScheme.surfaceContainerHigh
                    ) {
                        Column {
                            // mergeDescendants lets accessibility services read the label and the
                            // switch as one element.
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .semantics(mergeDescendants = true) {}
                                    .padding(horizontal = 16.dp, vertical = 14.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(
                                    text = stringResource(R.string.manvpn_hotspot_share),
                                    modifier = Modifier.weight(1f),
                                    style = MaterialTheme.typography.bodyLarge
                                )
                                // The switch shows on while sharing is ON or STARTING, but it is
                                // disabled during STARTING so a second toggle cannot arrive
                                // mid-start. For example, with VPN off and sharing OFF it is
                                // disabled; with VPN off but sharing ON it stays enabled so the
                                // user can still turn sharing off.
                                Switch(
                                    checked = uiState.sharing == HotspotManager.Sharing.ON ||
                                        uiState.sharing == HotspotManager.Sharing.STARTING,
                                    onCheckedChange = { viewModel.onAction(HotspotAction.ToggleSharing) },
                                    enabled = uiState.sharing != HotspotManager.Sharing.STARTING &&
                                        (uiState.vpnRunning || uiState.sharing != HotspotManager.Sharing.OFF)
                                )
                            }
                            // This hint appears exactly when the switch is disabled for lack of a
                            // running VPN, explaining why it cannot be turned on.
                            if (!uiState.vpnRunning && uiState.sharing == HotspotManager.Sharing.OFF) {
                                Text(
                                    text = stringResource(R.string.manvpn_hotspot_connect_vpn_first),
                                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                            AppDivider()
                            // Mode and type rows are enabled only while sharing is OFF or ERROR,
                            // so the configuration cannot change under a share that is starting or
                            // running.
                            HotspotModeRow(
                                title = stringResource(R.string.manvpn_hotspot_wifi),
                                selected = uiState.mode == HotspotManager.Mode.WIFI,
                                enabled = uiState.sharing == HotspotManager.Sharing.OFF ||
                                    uiState.sharing == HotspotManager.Sharing.ERROR,
                                onClick = { viewModel.onAction(HotspotAction.SetMode(HotspotManager.Mode.WIFI)) }
                            )
                            AppDivider()
                            HotspotModeRow(
                                title = stringResource(R.string.manvpn_hotspot_usb),
                                selected = uiState.mode == HotspotManager.Mode.USB,
                                enabled = uiState.sharing == HotspotManager.Sharing.OFF ||
                                    uiState.sharing == HotspotManager.Sharing.ERROR,
                                onClick = { viewModel.onAction(HotspotAction.SetMode(HotspotManager.Mode.USB)) }
                            )
                            // The hotspot type applies only to Wi-Fi, so the SYSTEM and LOCAL_ONLY
                            // choices are hidden in USB mode, though the stored type is kept.
                            if (uiState.mode == HotspotManager.Mode.WIFI) {
                                AppDivider()
                                Text(
                                    text = stringResource(R.string.manvpn_hotspot_type),
                                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall
                                )
                                HotspotModeRow(
                                    title = stringResource(R.string.manvpn_hotspot_system),
                                    selected = uiState.hotspotType == HotspotManager.HotspotType.SYSTEM,
                                    enabled = uiState.sharing == HotspotManager.Sharing.OFF ||
                                        uiState.sharing == HotspotManager.Sharing.ERROR,
                                    onClick = {
                                        viewModel.onAction(
                                            HotspotAction.SetHotspotType(HotspotManager.HotspotType.SYSTEM)
                                        )
                                    }
                                )
                                AppDivider()
                                HotspotModeRow(
                                    title = stringResource(R.string.manvpn_hotspot_local_only),
                                    selected = uiState.hotspotType == HotspotManager.HotspotType.LOCAL_ONLY,
                                    enabled = uiState.sharing == HotspotManager.Sharing.OFF ||
                                        uiState.sharing == HotspotManager.Sharing.ERROR,
                                    onClick = {
                                        viewModel.onAction(
                                            HotspotAction.SetHotspotType(HotspotManager.HotspotType.LOCAL_ONLY)
                                        )
                                    }
                                )
                            }
                        }
                    }
                }

                // Details show while sharing is in any state other than OFF, and also when an
                // error remains after sharing has returned to OFF.
                if (uiState.sharing != HotspotManager.Sharing.OFF || uiState.errorResId != null) {
                    item(key = "details") {
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(16.dp),
                            color = MaterialTheme.colorScheme.surfaceContainerHigh
                        ) {
                            Column(modifier = Modifier.padding(vertical = 8.dp)) {
                                if (uiState.sharing == HotspotManager.Sharing.STARTING) {
                                    HotspotDetailRow(
                                        stringResource(R.string.manvpn_hotspot_status),
                                        stringResource(R.string.manvpn_hotspot_sharing_starting)
                                    )
                                }
                                // SSID and password are shown only for a local-only Wi-Fi hotspot,
                                // and each row is skipped when its value is null.
                                if (uiState.mode == HotspotManager.Mode.WIFI &&
                                    uiState.hotspotType == HotspotManager.HotspotType.LOCAL_ONLY
                                ) {
                                    uiState.ssid?.let { HotspotDetailRow(stringResource(R.string.manvpn_hotspot_ssid), it) }
                                    uiState.password?.let {
                                        HotspotDetailRow(stringResource(R.string.manvpn_hotspot_password), it)
                                    }
                                }
                                // proxyAddress is nullable and its row is skipped when null; it is
                                // separate from displayProxyAddress shown in the header.
                                uiState.proxyAddress?.let {
                                    HotspotDetailRow(stringResource(R.string.manvpn_hotspot_proxy), it)
                                }
                                // In USB mode the tethering state is always shown as a row, as on
                                // or off from usbTetheringOn.
                                if (uiState.mode == HotspotManager.Mode.USB) {
                                    HotspotDetailRow(
                                        stringResource(R.string.manvpn_hotspot_usb_tethering),
                                        stringResource(
                                            if (uiState.usbTetheringOn) {
                                                R.string.manvpn_hotspot_usb_on
                                            } else {
                                                R.string.manvpn_hotspot_usb_off
                                            }
                                        )
                                    )
                                }
                                // An error shows its message, at most one recovery button chosen
                                // by resource id, and always a Dismiss button.
                                uiState.errorResId?.let { errorResId ->
                                    Text(
                                        text = stringResource(errorResId),
                                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                                        color = MaterialTheme.colorScheme.error,
                                        style = MaterialTheme.typography.bodyMedium
                                    )
                                    // One concrete recovery action where possible, plus a Dismiss action.
                                    val buttonModifier = Modifier.padding(horizontal = 8.dp)
                                    // The recovery button depends on the error id: a hotspot off
                                    // or stopped error opens tether settings, a plain permission
                                    // error retries the request, and an error saying settings are
                                    // needed opens the app settings page. Any other error gets
                                    // only Dismiss.
                                    when (errorResId) {
                                        R.string.manvpn_hotspot_error_system_hotspot_off,
                                        R.string.manvpn_hotspot_error_system_hotspot_stopped,
                                        -> TextButton(
                                            onClick = { viewModel.onAction(HotspotAction.OpenTetherSettings) },
                                            modifier = buttonModifier
                                        ) {
                                            OpenTetherErrorLabel()
                                        }
                                        R.string.manvpn_hotspot_error_permission,
                                        R.string.manvpn_hotspot_error_permission_nearby,
                                        -> TextButton(
                                            onClick = { viewModel.onAction(HotspotAction.RetryPermission) },
                                            modifier = buttonModifier
                                        ) {
                                            RetryButtonLabel()
                                        }
                                        R.string.manvpn_hotspot_error_permission_settings,
                                        R.string.manvpn_hotspot_error_permission_nearby_settings,
                                        -> TextButton(
                                            onClick = { viewModel.onAction(HotspotAction.OpenAppSettings) },
                                            modifier = buttonModifier
                                        ) {
                                            OpenAppSettingsButtonLabel()
                                        }
                                        else -> Unit
                                    }
                                    // Dismiss is outside the when, so every error can be cleared
                                    // even when no recovery button applies.
                                    TextButton(
                                        onClick = { viewModel.onAction(HotspotAction.DismissError) },
                                        modifier = buttonModifier
                                    ) {
                                        DismissButtonLabel()
                                    }
                                }
                            }
                        }
                    }
                }

                // The tether settings shortcut is hidden for a local-only Wi-Fi hotspot, since in
                // the other cases shown the user turns the hotspot or USB tethering on in system
                // settings.
                if (uiState.mode == HotspotManager.Mode.USB ||
                    (uiState.mode == HotspotManager.Mode.WIFI && uiState.hotspotType == HotspotManager.HotspotType.SYSTEM)
                ) {
                    item(key = "tether-settings") {
                        TextButton(onClick = { viewModel.onAction(HotspotAction.OpenTetherSettings) }) {
                            OpenTetherSettingsLabel()
                        }
                    }
                }

                // The general and DNS notes are always shown; the system hotspot note is added
                // only for Wi-Fi with the SYSTEM type.
                item(key = "note") {
                    Column {
                        Text(
                            text = stringResource(R.string.manvpn_hotspot_note),
                            modifier = Modifier.padding(horizontal = 4.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                        Spacer(modifier = Modifier.height(4.dp))
                        Text(
                            text = stringResource(R.string.manvpn_hotspot_dns_note),
                            modifier = Modifier.padding(horizontal = 4.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                        if (uiState.mode == HotspotManager.Mode.WIFI &&
                            uiState.hotspotType == HotspotManager.HotspotType.SYSTEM
                        ) {
                            Spacer(modifier = Modifier.height(4.dp))
                            Text(
                                text = stringResource(R.string.manvpn_hotspot_system_note),
                                modifier = Modifier.padding(horizontal = 4.dp),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                }
            }
        }
    }

    companion object {
        /**
         * The standard Android settings action string for the tethering settings screen, kept as a
         * constant.
         */
        private const val ACTION_TETHER_SETTINGS = "android.settings.TETHER_SETTINGS"
    }
}
