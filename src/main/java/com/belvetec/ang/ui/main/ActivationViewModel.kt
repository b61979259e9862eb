/*
 * Drives activation for the screen. State starts from the repository's device ID and activation
 * flag, and text edits update the code input. An Activate action runs verification on a background
 * coroutine. performActivation marks the state as verifying, asks the repository to activate, and
 * maps each verification result to a message resource and error flag. Factory supplies the
 * application and repository, which defaults to ActivationManager.
 */
package com.belvetec.ang.ui.main

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.belvetec.ang.R
import com.belvetec.ang.handler.ActivationManager
import com.belvetec.ang.handler.ActivationRepository
import com.belvetec.ang.ui.base.BaseViewModel
import com.belvetec.ang.util.ActivationCrypto.ActivationVerification
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ActivationViewModel(
    application: Application,
    private val repository: ActivationRepository = ActivationManager
) : BaseViewModel(application) {

    /**
     * The device ID and activation status are read once, when the view model is constructed.
     */
    private val _uiState = MutableStateFlow(
        ActivationUiState(
            deviceId = repository.getDeviceId(application.applicationContext),
            isActivated = repository.isActivated()
        )
    )
    val uiState: StateFlow<ActivationUiState> = _uiState.asStateFlow()

    fun onAction(action: ActivationAction) {
        when (action) {
            is ActivationAction.CodeChanged -> {
                // Clearing messageRes hides the previous result message as soon as the user edits
                // the code.
                _uiState.update { it.copy(codeInput = action.code, messageRes = null) }
            }

            ActivationAction.Activate -> {
                // Runs on Dispatchers.Default so the repository call does not block the main
                // thread.
                viewModelScope.launch(Dispatchers.Default) {
                    performActivation()
                }
            }
        }
    }

    suspend fun performActivation() {
        val code = _uiState.value.codeInput
        // Blank or whitespace-only input is reported as malformed without calling the repository,
        // and isVerifying is left unchanged.
        if (code.isBlank()) {
            _uiState.update {
                it.copy(
                    messageRes = R.string.manvpn_activation_malformed,
                    messageIsError = true
                )
            }
            return
        }

        // isVerifying is set before the call so the screen can show progress, and every branch
        // below resets it to false.
        _uiState.update { it.copy(isVerifying = true, messageRes = null) }

        val result = repository.activate(getApplication<Application>().applicationContext, code)
        // Only Valid sets isActivated, so a failed attempt keeps the earlier isActivated value.
        _uiState.update { current ->
            when (result) {
                ActivationVerification.Valid -> current.copy(
                    isActivated = true,
                    isVerifying = false,
                    messageRes = R.string.manvpn_activation_success,
                    messageIsError = false
                )
                ActivationVerification.MalformedCode -> current.copy(
                    isVerifying = false,
                    messageRes = R.string.manvpn_activation_malformed,
                    messageIsError = true
                )
                ActivationVerification.InvalidSignature -> current.copy(
                    isVerifying = false,
                    messageRes = R.string.manvpn_activation_invalid,
                    messageIsError = true
                )
                ActivationVerification.UnsupportedPlatform -> current.copy(
                    isVerifying = false,
                    messageRes = R.string.manvpn_activation_unsupported,
                    messageIsError = true
                )
            }
        }
    }

    class Factory(
        private val application: Application,
        private val repository: ActivationRepository = ActivationManager
    ) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // isAssignableFrom also accepts a request for a supertype, so asking for ViewModel
            // itself yields an ActivationViewModel too.
            if (modelClass.isAssignableFrom(ActivationViewModel::class.java)) {
                @Suppress("UNCHECKED_CAST")
                return ActivationViewModel(application, repository) as T
            }
            throw IllegalArgumentException("Unknown ViewModel class")
        }
    }
}
