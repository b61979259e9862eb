/*
 * Models each stage of an app update, from idle through checking, download progress and install,
 * as one sealed set of states so that a when over AppUpdateUiState must handle every case.
 */
package com.belvetec.ang.ui.update

import com.belvetec.ang.handler.AppUpdateFailure
import com.belvetec.ang.handler.AppUpdateInfo

sealed interface AppUpdateUiState {
    data object Idle : AppUpdateUiState
    data class Checking(val manual: Boolean) : AppUpdateUiState
    data object UpToDate : AppUpdateUiState
    data class Available(val info: AppUpdateInfo) : AppUpdateUiState
    data class Downloading(val info: AppUpdateInfo, val percent: Int) : AppUpdateUiState
    data class ReadyToInstall(val info: AppUpdateInfo, val filePath: String) : AppUpdateUiState
    /**
     * Like ReadyToInstall, this state keeps the downloaded file path together with the update
     * info, so it holds everything needed to start installing.
     */
    data class PermissionRequired(val info: AppUpdateInfo, val filePath: String) : AppUpdateUiState
    data object InstallFailed : AppUpdateUiState
    data class Failed(val failure: AppUpdateFailure) : AppUpdateUiState
}
