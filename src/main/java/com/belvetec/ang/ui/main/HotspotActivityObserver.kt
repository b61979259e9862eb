/*
 * The block HotspotActivity runs while it is started: it collects the view model's one-off events
 * and turns them into activity work (permission request, settings screens).
 */
package com.belvetec.ang.ui.main

/** Suspends for as long as the caller's lifecycle block runs. */
internal suspend fun observeViewModelBlock(activity: HotspotActivity) {
    activity.collectViewModelEvents()
}
