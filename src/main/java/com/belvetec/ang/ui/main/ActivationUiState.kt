/*
 * Immutable state of the activation screen; the view model replaces it with copies on every
 * change.
 */
package com.belvetec.ang.ui.main

data class ActivationUiState(
    val deviceId: String = "",
    val codeInput: String = "",
    val isActivated: Boolean = false,
    val isVerifying: Boolean = false,
    val messageRes: Int? = null,
    val messageIsError: Boolean = false
)
