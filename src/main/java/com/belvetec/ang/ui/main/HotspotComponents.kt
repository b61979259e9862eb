/*
 * Small composables of the hotspot screen: the radio rows for mode and hotspot type, the
 * label/value detail rows, and the labels of the error recovery and settings buttons.
 */
package com.belvetec.ang.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.belvetec.ang.R

/** A radio choice row; the whole row is the click target. */
@Composable
fun HotspotModeRow(title: String, selected: Boolean, enabled: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .selectable(selected = selected, enabled = enabled, role = Role.RadioButton, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        RadioButton(selected = selected, onClick = null, enabled = enabled)
        Text(
            text = title,
            modifier = Modifier.padding(start = 12.dp),
            style = MaterialTheme.typography.bodyLarge,
            color = if (enabled) MaterialTheme.colorScheme.onSurface
            else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f)
        )
    }
}

/** A label on the left and its value on the right. */
@Composable
fun HotspotDetailRow(label: String, value: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Text(
            text = label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
        Text(
            text = value,
            modifier = Modifier.padding(start = 16.dp),
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

/** Label of the button that opens the system hotspot settings after a hotspot error. */
@Composable
fun OpenTetherErrorLabel() {
    Text(stringResource(R.string.manvpn_hotspot_open_hotspot_settings))
}

@Composable
fun RetryButtonLabel() {
    Text(stringResource(R.string.manvpn_hotspot_retry))
}

@Composable
fun OpenAppSettingsButtonLabel() {
    Text(stringResource(R.string.manvpn_hotspot_open_app_settings))
}

@Composable
fun DismissButtonLabel() {
    Text(stringResource(R.string.manvpn_hotspot_dismiss))
}

/** Label of the always-shown shortcut to the system tethering settings. */
@Composable
fun OpenTetherSettingsLabel() {
    Text(stringResource(R.string.manvpn_hotspot_open_tether_settings))
}
