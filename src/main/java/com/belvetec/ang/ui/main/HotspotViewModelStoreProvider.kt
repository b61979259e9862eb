/*
 * Returns the activity's view model store on each call, scoping view models to it.
 */
package com.belvetec.ang.ui.main

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class HotspotViewModelStoreProvider(
    private val activity: ComponentActivity
) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
