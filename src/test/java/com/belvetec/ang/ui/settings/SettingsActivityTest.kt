/*
 * The settings screen: edits kept in the store across reopening, the items that enable one
 * another, the observatory edit filters, the auto-connect watcher, the root switches and the
 * menu entries (mode help, system VPN settings, back).
 */
package com.belvetec.ang.ui.settings

import android.app.Application
import android.app.LocaleManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.belvetec.ang.handler.AutoConnectManager
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.root.RootManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class SettingsActivityTest {
    /**
     * A getter, so each use fetches the current application context.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The component of the system VPN settings screen that the rule below registers.
     */
    private val vpnSettings = ComponentName("com.android.settings", "com.android.settings.VpnSettings")

    /** A system settings app that answers ACTION_VPN_SETTINGS, there before the screen opens. */
    @get:Rule(order = 0)
    val settingsApp = TestRule { base, _ ->
        object : Statement() {
            // Order 0 makes this rule wrap the compose rule, so the settings app is registered
            // before the screen is created and checks for it.
            override fun evaluate() {
                shadowOf(app.packageManager).apply {
                    addActivityIfNotPresent(vpnSettings)
                    // Implicit startActivity resolution needs CATEGORY_DEFAULT on the filter.
                    addIntentFilterForActivity(vpnSettings, IntentFilter(Settings.ACTION_VPN_SETTINGS)
                        .apply { addCategory(Intent.CATEGORY_DEFAULT) })
                }
                base.evaluate()
            }
        }
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<SettingsActivity>()

    /**
     * Stops the auto-connect watcher so its network callback does not carry into the next test.
     */
    @After
    fun stopWatcher() = AutoConnectManager.stop()

    /**
     * Scrolls first, so items past the visible area can be found and clicked.
     */
    private fun node(text: String) = rule.onNodeWithText(text).performScrollTo()
    private fun click(text: String) = node(text).performClick()
    /**
     * Opens a list item's chooser and taps one entry in it.
     */
    private fun pick(item: String, entry: String) {
        click(item)
        rule.onNodeWithText(entry).performClick()
    }

    @Test
    fun editsAreStoredAndShownAfterReopening() {
        click("Show connection speed")
        pick("Dark mode", "Dark")
        pick("Language", "English")
        node("Remote DNS (udp/tcp/https/quic)").performTextReplacement("1.1.1.1")

        // Recreating reloads every value from the store, so the checks below show what was saved.
        rule.activityRule.scenario.recreate()

        node("Show connection speed").assertIsOff()
        node("Dark").assertExists()
        node("English").assertExists()
        node("1.1.1.1").assertExists()
        // The default is true, so a missing key could not pass as off.
        assertFalse(MmkvManager.decodeSettingsBool("pref_speed_enabled", true))
        // The Dark entry is stored as "2".
        assertEquals("2", MmkvManager.decodeSettingsString("pref_ui_mode_night"))
        assertEquals("en", MmkvManager.decodeSettingsString("pref_language"))
        // The chosen language is also applied as the app's per-app locale.
        assertEquals("en", app.getSystemService(LocaleManager::class.java).applicationLocales.toLanguageTags())
        assertEquals("1.1.1.1", MmkvManager.decodeSettingsString("pref_remote_dns"))
    }

    @Test
    fun dependentItemsFollowTheirSwitches() {
        // Fake DNS needs local DNS (VPN mode); the VPN DNS field is for when local DNS is off.
        node("Enable fake DNS").assertIsNotEnabled()
        node("VPN DNS servers").assertIsEnabled()
        click("Enable local DNS")
        node("Enable fake DNS").assertIsEnabled()
        node("VPN DNS servers").assertIsNotEnabled()

        // The HEV tunnel (on by default) forces the local proxy on.
        node("Enable local proxy").assertIsOn().assertIsNotEnabled()
        // Turning HEV off releases the local proxy; Append HTTP proxy is then turned on before the
        // proxy is turned off.
        click("Use the HEV tunnel")
        click("Append HTTP proxy to VPN")
        click("Enable local proxy")
        // Turning the local proxy off also turns off and disables the items that depend on it.
        node("Append HTTP proxy to VPN").assertIsOff().assertIsNotEnabled()
        node("Local proxy port").assertIsNotEnabled()
        // Turning HEV back on forces the proxy on again and re-enables its port field.
        click("Use the HEV tunnel")
        node("Enable local proxy").assertIsOn().assertIsNotEnabled()
        node("Local proxy port").assertIsEnabled()
        // The forced value is written to the store, not only shown.
        assertTrue(MmkvManager.decodeSettingsBool("pref_enable_local_proxy"))

        // QUIC over Mux needs Mux on and XUDP not turned off.
        click("Mux settings")
        node("QUIC over Mux").assertIsNotEnabled()
        click("Enable Mux")
        node("QUIC over Mux").assertIsEnabled()
        // -1 turns XUDP off, which disables QUIC over Mux again.
        node("XUDP connections (1 to 1024, -1 to turn off)").performTextReplacement("-1")
        node("QUIC over Mux").assertIsNotEnabled()

        // Outside VPN mode the VPN-only items are off and nothing forces the local proxy.
        pick("Connection mode", "Proxy only")
        node("Enable local DNS").assertIsNotEnabled()
        node("Enable local proxy").assertIsEnabled()
        // The Proxy only entry is stored as "Proxy".
        assertEquals("Proxy", MmkvManager.decodeSettingsString("pref_mode"))
    }

    @Test
    fun observatoryFieldsRefuseInvalidText() {
        // Built directly, to call its validators without the screen.
        val vm = SettingsViewModel(app)
        // Valid input comes back unchanged: empty, a bare number, one unit, combined units and
        // milliseconds.
        listOf("", "3", "3m", "1h30m", "500ms").forEach { assertEquals(it, vm.validateObservatoryDuration(it)) }
        // Invalid input comes back as null: no number, an unknown unit, a space or a sign.
        listOf("m", "3x", "3 m", "-1s").forEach { assertNull(vm.validateObservatoryDuration(it)) }
        assertEquals("16", vm.validateObservatorySampling("16"))
        // Sampling takes digits only; letters and a minus sign are refused, and so is 12345.
        listOf("1a", "-1", "12345").forEach { assertNull(vm.validateObservatorySampling(it)) }

        click("Observatory settings")
        val field = "Least-ping probe interval (e.g. 3m)"
        // Refused text is not kept: the field shows 3m rather than 3x, and nothing is stored.
        node(field).performTextReplacement("3x")
        node("3m").assertExists()
        assertNull(MmkvManager.decodeSettingsString("pref_observatory_least_ping_interval"))
        // A valid value is stored straight away.
        node(field).performTextReplacement("2m")
        assertEquals("2m", MmkvManager.decodeSettingsString("pref_observatory_least_ping_interval"))
    }

    @Test
    fun autoConnectSwitchStartsAndStopsTheWatcher() {
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // No network callback is registered before the switch is turned on.
        assertTrue(connectivity.networkCallbacks.isEmpty())
        // Turning the switch on registers exactly one network callback; turning it off removes it.
        click("Auto-connect on mobile data")
        assertEquals(1, connectivity.networkCallbacks.size)
        assertTrue(AutoConnectManager.isEnabled())
        click("Auto-connect on mobile data")
        assertTrue(connectivity.networkCallbacks.isEmpty())
        assertFalse(AutoConnectManager.isEnabled())
    }

    @Test
    fun rootSwitchTurnsOnOnlyWhenRootIsGranted() {
        // Fetched with the activity as owner, so it is the instance the screen uses.
        val vm = ViewModelProvider(rule.activity)[SettingsViewModel::class.java]
        click("Root mode")
        // The request resumes on the main looper, which Robolectric runs only when asked.
        rule.waitUntil(40_000) { shadowOf(Looper.getMainLooper()).idle(); !vm.isLoading.value }
        // Whether root is granted depends on the host; the check only requires the switch and the
        // store to agree with it.
        val granted = RootManager.cachedRoot()
        node("Root mode").apply { if (granted) assertIsOn() else assertIsOff() }
        assertEquals(granted, MmkvManager.decodeSettingsBool("pref_root_mode_enabled"))
    }

    @Test
    fun menuEntriesHelpVpnSettingsAndBack() {
        click("About the modes")
        // The help dialog is matched on the start of one mode's description.
        rule.onNodeWithText("Proxy only: ", substring = true).assertExists()
        rule.onNodeWithText("OK").performClick()
        click("System VPN settings")
        assertEquals(Settings.ACTION_VPN_SETTINGS, shadowOf(rule.activity).nextStartedActivity.action)
        // With the settings activity removed, a new view model reports the entry unavailable.
        shadowOf(app.packageManager).removeActivity(vpnSettings)
        assertFalse(SettingsViewModel(app).systemVpnSettingsAvailable.value)
        // Back finishes the activity.
        rule.onNodeWithContentDescription("Back").performClick()
        assertTrue(rule.activity.isFinishing)
    }
}
