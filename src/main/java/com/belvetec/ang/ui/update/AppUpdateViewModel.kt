/*
 * Runs the in-app update flow as one state machine exposed through uiState. A check moves Idle to
 * Checking, then to Available, UpToDate, Failed or back to Idle. download turns Available into
 * Downloading with progress, then into ReadyToInstall or PermissionRequired, depending on whether
 * this app may install packages. The other methods let the UI dismiss, cancel or report outcomes,
 * each resetting or advancing the state.
 */
package com.belvetec.ang.ui.update

import android.app.Application
import android.os.Build
import androidx.lifecycle.viewModelScope
import com.belvetec.ang.handler.AppUpdateException
import com.belvetec.ang.handler.AppUpdateFailure
import com.belvetec.ang.handler.AppUpdateManager
import com.belvetec.ang.ui.base.BaseViewModel
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AppUpdateViewModel(application: Application) : BaseViewModel(application) {

    private val _uiState = MutableStateFlow<AppUpdateUiState>(AppUpdateUiState.Idle)
    val uiState: StateFlow<AppUpdateUiState> = _uiState.asStateFlow()

    /**
     * Limits automatic checks to one per ViewModel instance; manual checks bypass it.
     */
    private var autoChecked = false
    private var downloadJob: Job? = null

    fun checkForUpdate(manual: Boolean) {
        if (!manual && autoChecked) return
        if (!manual) autoChecked = true
        // autoChecked is set before this busy test, so an automatic call skipped here still counts
        // as done.
        if (_uiState.value is AppUpdateUiState.Checking || _uiState.value is AppUpdateUiState.Downloading) return

        _uiState.value = AppUpdateUiState.Checking(manual)
        viewModelScope.launch {
            when (val result = AppUpdateManager.checkForUpdate(manual)) {
                is AppUpdateManager.CheckResult.Available ->
                    _uiState.value = AppUpdateUiState.Available(result.info)
                // Automatic checks fall back to Idle silently; only manual checks surface UpToDate
                // or Failed.
                AppUpdateManager.CheckResult.UpToDate ->
                    _uiState.value = if (manual) AppUpdateUiState.UpToDate else AppUpdateUiState.Idle
                AppUpdateManager.CheckResult.Failed ->
                    _uiState.value = if (manual) AppUpdateUiState.Failed(AppUpdateFailure.CHECK) else AppUpdateUiState.Idle
            }
        }
    }

    /**
     * Records the offered version code with the manager only when an update was actually showing.
     */
    fun dismissAvailable() {
        (_uiState.value as? AppUpdateUiState.Available)
            ?.let { AppUpdateManager.dismissVersion(it.info.versionCode) }
        _uiState.value = AppUpdateUiState.Idle
    }

    fun download() {
        val info = (_uiState.value as? AppUpdateUiState.Available)?.info ?: return

        _uiState.value = AppUpdateUiState.Downloading(info, percent = 0)
        downloadJob = viewModelScope.launch {
            try {
                val file = AppUpdateManager.downloadUpdate(app, info) { percent ->
                    val current = _uiState.value
                    // Progress applies only while the state is still a download of this same
                    // version, so late callbacks cannot bring back Downloading after a cancel.
                    if (current is AppUpdateUiState.Downloading && current.info.versionCode == info.versionCode) {
                        _uiState.value = current.copy(percent = percent)
                    }
                }
                _uiState.value = if (canInstallPackages()) {
                    AppUpdateUiState.ReadyToInstall(info, file.absolutePath)
                } else {
                    AppUpdateUiState.PermissionRequired(info, file.absolutePath)
                }
            } catch (e: CancellationException) {
                _uiState.value = AppUpdateUiState.Idle
                // Rethrowing lets coroutine cancellation continue after the state is reset.
                throw e
            } catch (e: AppUpdateException) {
                _uiState.value = AppUpdateUiState.Failed(e.failure)
            }
        }
    }

    fun cancelDownload() {
        downloadJob?.cancel()
        downloadJob = null
        _uiState.value = AppUpdateUiState.Idle
    }

    fun permissionReturned() {
        val state = _uiState.value as? AppUpdateUiState.PermissionRequired ?: return
        // The state stays PermissionRequired if permission is still missing or the downloaded file
        // is gone.
        if (canInstallPackages() && File(state.filePath).exists()) {
            _uiState.value = AppUpdateUiState.ReadyToInstall(state.info, state.filePath)
        }
    }

    fun cancelPermission() {
        _uiState.value = AppUpdateUiState.Idle
    }

    fun consumeTerminal() {
        _uiState.value = AppUpdateUiState.Idle
    }

    fun installLaunchFailed() {
        _uiState.value = AppUpdateUiState.InstallFailed
    }

    private fun canInstallPackages(): Boolean {
        // Below Android O this returns true with no per-app grant check.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
                app.packageManager.canRequestPackageInstalls()
    }
}
