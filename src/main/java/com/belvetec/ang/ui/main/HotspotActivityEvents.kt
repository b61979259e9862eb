/*
 * Suspends while it collects the view model's events and passes each one to the collector.
 */
package com.belvetec.ang.ui.main

internal suspend fun HotspotActivity.collectViewModelEvents() {
    viewModel.viewModelEvent.collect(ViewModelEventCollector(this))
}
