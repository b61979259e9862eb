/*
 * Shows the activation screen, building its view model through the factory and passing Compose
 * callbacks that copy the device ID or close the activity. The screen collects the view model's
 * uiState and redraws from it. User input goes back to the view model as ActivationAction values
 * through onAction. The isActivated flag decides whether the code-entry section or the
 * already-activated notice is shown.
 */
package com.belvetec.ang.ui.main

import android.content.Context
import android.content.Intent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.belvetec.ang.R
import com.belvetec.ang.extension.toastSuccess
import com.belvetec.ang.ui.base.BaseComponentActivity
import com.belvetec.ang.ui.compose.AppTopBar
import com.belvetec.ang.util.Utils

class ActivationActivity : BaseComponentActivity() {

    private val viewModel: ActivationViewModel by viewModels {
        ActivationViewModel.Factory(application)
    }

    @Composable
    override fun ScreenContent() {
        // The lambdas are remembered with the activity as key, so recomposition reuses the same
        // instances.
        val copy = remember(this) {
            { copyDeviceId() }
        }
        val close = remember(this) {
            { finish() }
        }
        ActivationScreen(viewModel = viewModel, onCopyDeviceId = copy, onBackClick = close)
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

    companion object {
        /**
         * Builds a plain explicit intent with no extras. Callers start the activity with it.
         */
        fun intent(context: Context): Intent {
            return Intent(context, ActivationActivity::class.java)
        }
    }
}

@Composable
fun ActivationScreen(
    viewModel: ActivationViewModel,
    onCopyDeviceId: () -> Unit,
    onBackClick: () -> Unit
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED. Each new
    // state emitted by the view model recomposes this screen.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()

    // The Scaffold padding is applied and then marked consumed, so imePadding adds only the
    // keyboard height beyond what that padding already covers. Without this, the bottom inset
    // would be counted twice.
    Scaffold(
        topBar = { AppTopBar(title = stringResource(R.string.manvpn_activation), onBackClick = onBackClick) }
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .consumeWindowInsets(padding)
                .imePadding(),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // When activated, a notice appears at the top, and the hint, code field and activate
            // button below are all left out.
            if (uiState.isActivated) {
                item("activated") {
                    Text(
                        text = stringResource(R.string.manvpn_activation_already_activated),
                        style = MaterialTheme.typography.bodyLarge
                    )
                }
            }

            // Items use stable string keys, so conditional items appearing or disappearing do not
            // confuse the list. The device ID card is always present.
            item("device-id") {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    color = MaterialTheme.colorScheme.surfaceContainerHigh
                ) {
                    Column(modifier = Modifier.padding(16.dp)) {
                        Text(
                            text = stringResource(R.string.manvpn_activation_device_id),
                            style = MaterialTheme.typography.titleSmall,
                            color = MaterialTheme.colorScheme.secondary
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        SelectionContainer {
                            Text(
                                text = uiState.deviceId,
                                style = MaterialTheme.typography.bodyLarge
                            )
                        }
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.Top,
                            horizontalArrangement = Arrangement.End
                        ) {
                            // Copy is disabled for a blank ID, for example "" or "   ", so an
                            // empty clip is never requested from the UI.
                            TextButton(
                                onClick = onCopyDeviceId,
                                enabled = uiState.deviceId.isNotBlank()
                            ) {
                                Text(stringResource(R.string.copy))
                            }
                        }
                    }
                }
            }

            // This block is the mirror of the activated check above, so exactly one of the two
            // states is shown.
            if (!uiState.isActivated) {
                item("hint") {
                    Text(text = stringResource(R.string.manvpn_activation_hint))
                }

                item("code") {
                    // Every keystroke is sent as CodeChanged, and the field displays
                    // uiState.codeInput. Typed text therefore appears only once the view model's
                    // state carries it back. The field shows between three and five lines.
                    OutlinedTextField(
                        value = uiState.codeInput,
                        onValueChange = { viewModel.onAction(ActivationAction.CodeChanged(it)) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(stringResource(R.string.manvpn_activation_code)) },
                        placeholder = { Text(stringResource(R.string.manvpn_activation_code_placeholder)) },
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Text,
                            imeAction = ImeAction.Done
                        ),
                        maxLines = 5,
                        minLines = 3
                    )
                }

                item("activate") {
                    // The button is disabled when the code is blank or while isVerifying is true,
                    // which blocks repeat submits during a check.
                    Button(
                        onClick = { viewModel.onAction(ActivationAction.Activate) },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = uiState.codeInput.isNotBlank() && !uiState.isVerifying
                    ) {
                        // During verification, an 18 dp spinner and an 8 dp gap precede the label
                        // inside the same button.
                        if (uiState.isVerifying) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(18.dp),
                                strokeWidth = 2.dp
                            )
                            Spacer(modifier = Modifier.width(8.dp))
                        }
                        Text(stringResource(R.string.manvpn_activation_activate))
                    }
                }
            }

            // A message item exists only when messageRes is non-null. Its colour is the theme's
            // error colour when messageIsError is set, and its primary colour otherwise.
            uiState.messageRes?.let { messageRes ->
                item("message") {
                    Text(
                        text = stringResource(messageRes),
                        style = MaterialTheme.typography.bodyMedium,
                        color = if (uiState.messageIsError) {
                            MaterialTheme.colorScheme.error
                        } else {
                            MaterialTheme.colorScheme.primary
                        },
                        modifier = Modifier.padding(horizontal = 4.dp)
                    )
                }
            }

            // A trailing 32 dp spacer keeps the last item from sitting flush against the bottom
            // edge or the keyboard.
            item("bottom-spacer") {
                Spacer(modifier = Modifier.height(32.dp))
            }
        }
    }
}
