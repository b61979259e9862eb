/*
 * The app's Material 3 theme. ThemeManager holds the night mode and dynamic colour choices as
 * Compose state, so a change made in Settings recolours every open screen at once.
 */
package com.belvetec.ang.ui.compose

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalContext
import com.belvetec.ang.handler.MmkvManager

object ThemeManager {
    /** "1" light, "2" dark, anything else follows the system; read from pref_ui_mode_night. */
    private val themeMode by lazy { mutableStateOf(MmkvManager.decodeSettingsString("pref_ui_mode_night", "0") ?: "0") }
    private val dynamicColor by lazy { mutableStateOf(MmkvManager.decodeSettingsBool("pref_dynamic_color", true)) }

    fun setThemeMode(mode: String) {
        themeMode.value = mode
    }

    fun setDynamicColorEnabled(enabled: Boolean) {
        dynamicColor.value = enabled
    }

    @Composable
    internal fun isDark(): Boolean = when (themeMode.value) {
        "1" -> false
        "2" -> true
        else -> isSystemInDarkTheme()
    }

    /** Dynamic colour exists from Android 12 (API 31) on. */
    internal fun useDynamicColor(): Boolean = dynamicColor.value && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
}

@Composable
fun AppTheme(content: @Composable () -> Unit) {
    val dark = ThemeManager.isDark()
    val context = LocalContext.current
    val colorScheme = when {
        ThemeManager.useDynamicColor() -> if (dark) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        dark -> darkColorScheme()
        else -> lightColorScheme()
    }
    MaterialTheme(colorScheme = colorScheme, content = content)
}
