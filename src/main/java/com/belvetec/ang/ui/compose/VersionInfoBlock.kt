/*
 * The version lines under the app name on the About screen: the version text (app and core
 * version) over the application id, both centred.
 */
package com.belvetec.ang.ui.compose

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Draws [versionText] and, in smaller muted type beneath it, [appIdText].
 */
@Composable
fun VersionInfoBlock(versionText: String, appIdText: String) {
    Column(
        modifier = Modifier.padding(top = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(text = versionText, style = MaterialTheme.typography.bodyMedium)
        Text(
            text = appIdText,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }
}
