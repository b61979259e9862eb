/*
 * Lists the main screen's navigation destinations, each pairing a drawable icon with a string
 * label; declaration order fixes each entry's ordinal and its place in entries.
 */
package com.belvetec.ang.ui.main

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.belvetec.ang.R

enum class MainDestination(@DrawableRes val iconRes: Int, @StringRes val labelRes: Int) {
    Subscriptions(
        iconRes = R.drawable.ic_subscriptions_24dp,
        labelRes = R.string.title_sub_setting,
    ),
    Routing(
        iconRes = R.drawable.ic_routing_24dp,
        labelRes = R.string.routing_settings_title,
    ),
    Settings(
        iconRes = R.drawable.ic_settings_24dp,
        labelRes = R.string.title_settings,
    ),
    Hotspot(
        iconRes = R.drawable.ic_share_24dp,
        labelRes = R.string.manvpn_hotspot,
    ),
    About(
        iconRes = R.drawable.ic_about_24dp,
        labelRes = R.string.title_about,
    ),
    Activation(
        iconRes = R.drawable.ic_lock_24dp,
        labelRes = R.string.manvpn_activation,
    ),
}
