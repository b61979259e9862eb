/*
 * Supplies the activity's default view model factory as a function, read only when it is invoked.
 */
package com.belvetec.ang.ui.main

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class HotspotViewModelFactoryProvider(
    private val activity: ComponentActivity
) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
