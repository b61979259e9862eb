/*
 * Shows the activation screen, building its view model through the factory and passing Compose
 * callbacks that copy the device ID or close the activity.
 */
package com.belvetec.ang.ui.main

import androidx.activity.viewModels
import androidx.compose.runtime.Composable
import com.belvetec.ang.R
import com.belvetec.ang.extension.toastSuccess
import com.belvetec.ang.ui.base.BaseComponentActivity
import com.belvetec.ang.util.Utils

class ActivationActivity : BaseComponentActivity() {

    private val viewModel: ActivationViewModel by viewModels {
        ActivationViewModel.Factory(application)
    }

    @Composable
    override fun ScreenContent() {
        // The lambdas are remembered with the activity as key, so recomposition reuses the same
        // instances.
        val copy = androidx.compose.runtime.remember(this) {
            { copyDeviceId() }
        }
        val close = androidx.compose.runtime.remember(this) {
            { finish() }
        }
        ActivationScreen(viewModel = viewModel, onCopyId = copy, onClose = close)
    }

    private fun copyDeviceId() {
        val deviceId = viewModel.uiState.value.deviceId
        // A blank ID is not copied, and no toast is shown.
        if (deviceId.isBlank()) {
            return
        }
        Utils.setClipboard(this, deviceId)
        toastSuccess(R.string.toast_success)
    }
}
