/*
 * Renders the app-update flow as Compose dialogs and hands the finished APK to the Android package
 * installer. The composable collects the ViewModel's state and draws at most one AlertDialog per
 * state in a single when. Every button and dismissal calls back into the ViewModel, so the
 * ViewModel alone moves the flow forward. Two paths leave the composition: the unknown-apps
 * settings screen, whose return calls permissionReturned, and launchInstaller, run from a
 * LaunchedEffect keyed on the state, which reports through consumeTerminal or installLaunchFailed.
 */
package com.belvetec.ang.ui.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.belvetec.ang.R
import com.belvetec.ang.handler.AppUpdateFailure
import java.io.File

/**
 * Shows the dialogs of the APK update flow for the current [AppUpdateViewModel]
 * state and launches the system installer once the download is ready.
 */
@Composable
fun AppUpdateDialogs(viewModel: AppUpdateViewModel) {
    // Collection follows the lifecycle, so while the screen is stopped no dialog reacts, and on
    // restart the latest state value is drawn.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // Used both for the installer launch and for building the settings URI from this app's package
    // name.
    val context = LocalContext.current

    // Opens Android's "install unknown apps" screen for this app; the ViewModel
    // is told when the user comes back from it.
    val unknownAppsLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { viewModel.permissionReturned() }

    // Launch the installer once per ReadyToInstall state — never on every
    // recomposition — and report the launch's outcome back to the ViewModel.
    LaunchedEffect(uiState) {
        // Copied into a local because a delegated property cannot be smart-cast, and the branch
        // below needs filePath from ReadyToInstall.
        val state = uiState
        if (state is AppUpdateUiState.ReadyToInstall) {
            val launched =
                launchInstaller(context, File(state.filePath))
            // True only means the installer activity was started, not that the update was actually
            // installed.
            if (launched) {
                viewModel.consumeTerminal()
            } else {
                viewModel.installLaunchFailed()
            }
        }
    }

    // Bound to a local again so each branch can read its own state's fields through smart casts.
    when (val state = uiState) {
        // Nothing is drawn while idle.
        AppUpdateUiState.Idle -> Unit

        is AppUpdateUiState.Checking -> {
            // Only manual checks show a dialog; background checks stay silent.
            if (state.manual) {
                // The empty onDismissRequest ignores back presses and outside taps, and the empty
                // confirmButton shows no button, so this dialog stays until the state changes.
                AlertDialog(
                    onDismissRequest = { /* non-dismissible while checking */ },
                    title = { Text(stringResource(R.string.manvpn_update_title)) },
                    text = { Text(stringResource(R.string.manvpn_update_checking)) },
                    confirmButton = {},
                )
            }
        }

        is AppUpdateUiState.Available -> {
            // Tapping outside, pressing back and the dismiss button all call dismissAvailable, so
            // every exit without downloading takes the same path.
            AlertDialog(
                onDismissRequest = { viewModel.dismissAvailable() },
                title = { Text(stringResource(R.string.manvpn_update_title)) },
                text = {
                    Column {
                        Text(stringResource(R.string.manvpn_update_available_message, state.info.versionName))
                        // Release notes are optional; the spacer and text are added only when
                        // notes is non-null.
                        state.info.notes?.let {
                            Spacer(Modifier.height(8.dp))
                            Text(it)
                        }
                    }
                },
                confirmButton = {
                    TextButton(onClick = { viewModel.download() }) {
                        Text(stringResource(R.string.manvpn_update_download))
                    }
                },
                dismissButton = {
                    TextButton(onClick = { viewModel.dismissAvailable() }) {
                        Text(stringResource(R.string.manvpn_update_dismiss))
                    }
                },
            )
        }

        is AppUpdateUiState.Downloading -> {
            AlertDialog(
                onDismissRequest = { /* non-dismissible mid-download */ },
                title = { Text(stringResource(R.string.manvpn_update_downloading_title)) },
                text = {
                    Column {
                        // A negative percent selects the indeterminate bar and generic text.
                        // Otherwise the value is scaled to a fraction, e.g. percent 42 gives
                        // progress 0.42 and the label shows 42.
                        if (state.percent >= 0) {
                            LinearProgressIndicator(
                                progress = { state.percent / 100f },
                                modifier = Modifier.fillMaxWidth(),
                            )
                            Spacer(Modifier.height(8.dp))
                            Text(stringResource(R.string.manvpn_update_downloading_percent, state.percent))
                        } else {
                            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                            Spacer(Modifier.height(8.dp))
                            Text(stringResource(R.string.manvpn_update_downloading))
                        }
                    }
                },
                confirmButton = {},
                dismissButton = {
                    TextButton(onClick = { viewModel.cancelDownload() }) {
                        // Outside taps are ignored, so this button, reusing the dismiss label, is
                        // the only way to stop a download, and it calls cancelDownload rather than
                        // dismissAvailable.
                        Text(stringResource(R.string.manvpn_update_dismiss))
                    }
                },
            )
        }

        is AppUpdateUiState.PermissionRequired -> {
            // The intent's package URI points the settings screen at this app's own toggle. If
            // launching it throws, runCatching routes the failure to installLaunchFailed instead
            // of crashing, and the user's return from the screen is handled by the launcher's
            // callback.
            AlertDialog(
                onDismissRequest = { viewModel.cancelPermission() },
                title = { Text(stringResource(R.string.manvpn_update_title)) },
                text = { Text(stringResource(R.string.manvpn_update_unknown_apps_message)) },
                confirmButton = {
                    TextButton(onClick = {
                        val intent = Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + context.packageName),
                        )
                        runCatching { unknownAppsLauncher.launch(intent) }
                            .onFailure { viewModel.installLaunchFailed() }
                    }) { Text(stringResource(R.string.manvpn_update_grant_permission)) }
                },
                dismissButton = {
                    TextButton(onClick = { viewModel.cancelPermission() }) {
                        Text(stringResource(R.string.manvpn_update_dismiss))
                    }
                },
            )
        }

        // Handled by the LaunchedEffect above.
        is AppUpdateUiState.ReadyToInstall -> Unit

        // UpToDate, InstallFailed and Failed are all closed the same way: both the OK button and
        // an outside dismissal call consumeTerminal.
        AppUpdateUiState.UpToDate -> {
            AlertDialog(
                onDismissRequest = { viewModel.consumeTerminal() },
                title = { Text(stringResource(R.string.manvpn_update_title)) },
                text = { Text(stringResource(R.string.manvpn_update_up_to_date)) },
                confirmButton = {
                    TextButton(onClick = { viewModel.consumeTerminal() }) { Text(stringResource(R.string.str_button_ok)) }
                },
            )
        }

        AppUpdateUiState.InstallFailed -> {
            AlertDialog(
                onDismissRequest = { viewModel.consumeTerminal() },
                title = { Text(stringResource(R.string.manvpn_update_title)) },
                text = { Text(stringResource(R.string.manvpn_update_install_launch_failed)) },
                confirmButton = {
                    TextButton(onClick = { viewModel.consumeTerminal() }) { Text(stringResource(R.string.str_button_ok)) }
                },
            )
        }

        is AppUpdateUiState.Failed -> {
            // The when is used as an expression over the enum, so adding an AppUpdateFailure
            // constant stops compilation until it is mapped to a message here.
            val message = when (state.failure) {
                AppUpdateFailure.CHECK -> R.string.manvpn_update_check_failed
                AppUpdateFailure.DOWNLOAD -> R.string.manvpn_update_download_failed
                AppUpdateFailure.HASH_MISMATCH -> R.string.manvpn_update_hash_mismatch
            }
            AlertDialog(
                onDismissRequest = { viewModel.consumeTerminal() },
                title = { Text(stringResource(R.string.manvpn_update_title)) },
                text = { Text(stringResource(message)) },
                confirmButton = {
                    TextButton(onClick = { viewModel.consumeTerminal() }) { Text(stringResource(R.string.str_button_ok)) }
                },
            )
        }
    }
}

/**
 * Opens the downloaded APK in the system installer; returns false if that fails.
 */
private fun launchInstaller(context: Context, file: File): Boolean {
    return try {
        // The authority is the package name plus ".cache". It must match a FileProvider declared
        // for this app whose paths cover the file, or getUriForFile throws and the function
        // returns false.
        val contentUri = FileProvider.getUriForFile(
            context,
            context.packageName + ".cache",
            file,
        )
        Intent(Intent.ACTION_VIEW).apply {
            // The APK MIME type makes the system route the view intent to the package installer.
            setDataAndType(contentUri, "application/vnd.android.package-archive")
            // Grants the installer read access to the content URI, which it could not open
            // otherwise.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Lets startActivity work even when the context is not an Activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }.also { context.startActivity(it) }
        true
    } catch (e: Exception) {
        false
    }
}
