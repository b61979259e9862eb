/*
 * Composes the profile-delete confirmation dialog only while a ServerDeleteTarget is pending; a
 * null target composes nothing.
 */
package com.belvetec.ang.ui.main

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.belvetec.ang.R
import com.belvetec.ang.ui.compose.DeleteConfirmDialog

@Composable
fun MainDialogs(
    showRemoveConfirm: ServerDeleteTarget?,
    onDismissRemove: () -> Unit,
    onConfirmRemove: (String) -> Unit,
) {
    // Confirming hands back only the guid, while the profile name is shown as the dialog's
    // details.
    showRemoveConfirm?.let { target ->
        DeleteConfirmDialog(
            message = stringResource(R.string.confirm_delete_profile),
            onConfirm = { onConfirmRemove(target.guid) },
            onDismiss = onDismissRemove,
            details = target.profileName,
        )
    }
}
