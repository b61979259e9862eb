/*
 * The profile a delete confirmation is pending for: its guid, handed back on confirm, and its
 * name, shown in the dialog.
 */
package com.belvetec.ang.ui.main

data class ServerDeleteTarget(
    val guid: String,
    val profileName: String,
)
