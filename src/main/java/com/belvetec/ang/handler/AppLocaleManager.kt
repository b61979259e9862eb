/*
 * The app's display language: stores the choice under "pref_language" and applies it, "auto"
 * meaning the system language.
 */
package com.belvetec.ang.handler

import android.app.LocaleManager
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.os.LocaleList
import java.util.Locale

object AppLocaleManager {
    private const val KEY_LANGUAGE = "pref_language"
    private const val AUTO = "auto"

    private var appContext: Context? = null

    /**
     * Remembers the application context and applies the stored language. Below Android 13 the
     * system does not keep the app's language, so this is what restores it on each start.
     */
    fun init(context: Context) {
        appContext = context.applicationContext
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            apply(MmkvManager.decodeSettingsString(KEY_LANGUAGE, AUTO) ?: AUTO)
        }
    }

    /**
     * Stores [language] (a language tag such as "en" or "zh-CN", or "auto") and applies it: from
     * Android 13 through the platform's per-app language, which recreates the open screens;
     * before that by changing the default locale and the app's resources, which screens opened
     * afterwards use.
     */
    fun setApplicationLanguage(language: String) {
        MmkvManager.encodeSettings(KEY_LANGUAGE, language)
        apply(language)
    }

    private fun apply(language: String) {
        val context = appContext ?: return
        val locales = if (language == AUTO) LocaleList.getEmptyLocaleList() else LocaleList.forLanguageTags(language)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.getSystemService(LocaleManager::class.java)?.applicationLocales = locales
            return
        }
        // The system resources keep the device's own languages whatever the app chose before.
        val effective = if (locales.isEmpty) Resources.getSystem().configuration.locales else locales
        Locale.setDefault(effective[0])
        val resources = context.resources
        val config = Configuration(resources.configuration)
        config.setLocales(effective)
        @Suppress("DEPRECATION")
        resources.updateConfiguration(config, resources.displayMetrics)
    }
}
