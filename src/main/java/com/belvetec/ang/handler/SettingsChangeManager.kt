/*
 * Signals from the settings screen to other screens: a change that means the main screen's group
 * tabs must be set up again (double-column or all-groups display switched).
 */
package com.belvetec.ang.handler

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

object SettingsChangeManager {
    private val _setupGroupTab = MutableStateFlow(0)

    /** Counts the requests; a reader rebuilds its group tabs whenever the count changes. */
    val setupGroupTab: StateFlow<Int> = _setupGroupTab.asStateFlow()

    /** Asks the main screen to set up its group tabs again. */
    fun makeSetupGroupTab() {
        _setupGroupTab.update { it + 1 }
    }
}
