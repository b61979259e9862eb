/*
 * User input on the activation screen, sent to ActivationViewModel.onAction.
 */
package com.belvetec.ang.ui.main

sealed interface ActivationAction {
    /** The code field's text changed to [code]. */
    data class CodeChanged(val code: String) : ActivationAction

    /** The Activate button was pressed: verify the current code. */
    object Activate : ActivationAction
}
