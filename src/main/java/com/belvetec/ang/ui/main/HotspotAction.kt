/*
 * Lists every action the hotspot UI can send as one sealed type, so a when over it is exhaustive.
 * Actions that carry data are data classes and the rest are singleton objects.
 */
package com.belvetec.ang.ui.main

import com.belvetec.ang.handler.HotspotManager

sealed interface HotspotAction {
    data class SetMode(val mode: HotspotManager.Mode) : HotspotAction
    data class SetHotspotType(val type: HotspotManager.HotspotType) : HotspotAction
    data object ToggleSharing : HotspotAction
    data object DismissError : HotspotAction
    data object PermissionGranted : HotspotAction
    data class PermissionDenied(val permanentlyDenied: Boolean) : HotspotAction
    data object RetryPermission : HotspotAction
    data object OpenAppSettings : HotspotAction
    data object RefreshUsb : HotspotAction
    data object OpenTetherSettings : HotspotAction
}
