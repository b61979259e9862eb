/*
 * The launcher screen: a connect switch for the core service and a row for each MainDestination.
 * The switch follows the service's state broadcasts and, while the device is not activated, opens
 * the activation screen instead of connecting. Each launch runs one automatic update check.
 */
package com.belvetec.ang.ui.main

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.activity.viewModels
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.belvetec.ang.R
import com.belvetec.ang.core.LauncherManager
import com.belvetec.ang.handler.ActivationManager
import com.belvetec.ang.helper.MessageHelper
import com.belvetec.ang.ui.AboutActivity
import com.belvetec.ang.ui.base.BaseComponentActivity
import com.belvetec.ang.ui.compose.AppDivider
import com.belvetec.ang.ui.compose.AppTopBar
import com.belvetec.ang.ui.settings.SettingsActivity
import com.belvetec.ang.ui.update.AppUpdateDialogs
import com.belvetec.ang.ui.update.AppUpdateViewModel
import com.belvetec.ang.util.Utils

/**
 * The receiver writes serviceRunning, and ScreenContent reads it. Because it is Compose state,
 * each broadcast that changes it recomposes the status text and the switch.
 */
class MainActivity : BaseComponentActivity() {
    private val updateViewModel: AppUpdateViewModel by viewModels()

    /** Last state the service reported; false until it answers. */
    private val serviceRunning = mutableStateOf(false)

    /**
     * Only the int extra "key" is read. Codes 11 and 31 turn the switch on, and 12, 32 and 41 turn
     * it off. Any other code, or a missing extra (read as 0), leaves serviceRunning unchanged.
     */
    private val serviceReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.getIntExtra("key", 0)) {
                11, 31 -> serviceRunning.value = true
                12, 32, 41 -> serviceRunning.value = false
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The receiver is registered before the message below is sent, so a state broadcast sent
        // in answer already finds it listening.
        ContextCompat.registerReceiver(
            this,
            serviceReceiver,
            IntentFilter("com.manvpn.android.action.activity"),
            Utils.receiverFlags()
        )
        // Sends message 1 with an empty payload to the service. Until a matching broadcast
        // arrives, serviceRunning stays false and the switch shows off.
        MessageHelper.sendMsg2Service(this, 1, "")
        // This runs on every onCreate, including a recreated activity. viewModels() keeps the same
        // AppUpdateViewModel across configuration changes, so the call reaches that same instance
        // again.
        updateViewModel.checkForUpdate(false)
    }

    override fun onDestroy() {
        // This pairs with the registration in onCreate, so broadcasts no longer reach
        // serviceRunning once the activity is destroyed.
        unregisterReceiver(serviceReceiver)
        super.onDestroy()
    }

    @Composable
    override fun ScreenContent() {
        Scaffold(topBar = { AppTopBar(title = stringResource(R.string.app_name)) }) { padding ->
            Column(modifier = Modifier.fillMaxSize().padding(padding)) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(stringResource(if (serviceRunning.value) R.string.connection_connected else R.string.connection_not_connected))
                    // The switch always shows serviceRunning, not the tap. onConnectChanged only
                    // starts or stops the service, and the switch moves when the service
                    // broadcasts its new state.
                    Switch(checked = serviceRunning.value, onCheckedChange = ::onConnectChanged)
                }
                AppDivider()
                // Each destination gets one row. When destinationIntent returns null, the row is
                // drawn at 0.38 alpha and ignores taps.
                MainDestination.entries.forEach { destination ->
                    val target = destinationIntent(destination)
                    ListItem(
                        headlineContent = { Text(stringResource(destination.labelRes)) },
                        leadingContent = {
                            Icon(painterResource(destination.iconRes), contentDescription = null, modifier = Modifier.size(24.dp), tint = Color.Unspecified)
                        },
                        modifier = Modifier
                            .alpha(if (target != null) 1f else 0.38f)
                            .clickable(enabled = target != null) { target?.let(::startActivity) }
                    )
                }
            }
        }
        // This is composed next to the Scaffold, so dialogs from the update check started in
        // onCreate can appear over this screen.
        AppUpdateDialogs(viewModel = updateViewModel)
    }

    /**
     * The licence check comes first: while not activated, the switch opens the activation screen.
     */
    private fun onConnectChanged(checked: Boolean) {
        // Activation is checked before the checked value, so while not activated, a tap in either
        // direction opens the activation screen and leaves the service alone.
        if (!ActivationManager.isActivated()) {
            startActivity(ActivationActivity.intent(this))
        } else if (checked) {
            LauncherManager.startService(this)
        } else {
            LauncherManager.stopService(this)
        }
    }

    /** Subscriptions and Routing have no screen in this part of the product. */
    private fun destinationIntent(destination: MainDestination): Intent? = when (destination) {
        MainDestination.Settings -> Intent(this, SettingsActivity::class.java)
        MainDestination.Hotspot -> Intent(this, HotspotActivity::class.java)
        MainDestination.About -> Intent(this, AboutActivity::class.java)
        MainDestination.Activation -> ActivationActivity.intent(this)
        // The when has no else branch, so a new MainDestination entry must get a case here before
        // it compiles. A null result greys out that row in ScreenContent.
        MainDestination.Subscriptions, MainDestination.Routing -> null
    }
}
