/*
 * Turns view model events into activity side effects. It can open the tether settings screen, ask
 * the activity for the hotspot permission, or open this app's page in system settings.
 */
package com.belvetec.ang.ui.main

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.belvetec.ang.ui.base.ViewModelEvent
import kotlinx.coroutines.flow.FlowCollector

internal class ViewModelEventCollector(
    private val activity: HotspotActivity
) : FlowCollector<ViewModelEvent> {
    override suspend fun emit(value: ViewModelEvent) {
        // Any event type not matched below is ignored, so a new event type needs its own branch
        // here.
        when {
            value is HotspotViewModel.HotspotViewModelEvent.OpenTetherSettings -> {
                // The tether settings screen is opened by a plain action string, not a Settings
                // constant.
                activity.startActivity(Intent("android.settings.TETHER_SETTINGS"))
            }
            value is HotspotViewModel.HotspotViewModelEvent.RequestHotspotPermission -> {
                activity.requestHotspotPermission()
            }
            value is HotspotViewModel.HotspotViewModelEvent.OpenAppSettings -> {
                // The package URI opens the details page for this app.
                activity.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", activity.packageName, null)))
            }
            else -> {}
        }
    }
}
