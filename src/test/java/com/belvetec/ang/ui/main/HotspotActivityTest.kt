/*
 * The hotspot screen's job: sharing only while the VPN runs, USB sharing turning on with its proxy
 * address, and the error paths with their recovery buttons.
 */
package com.belvetec.ang.ui.main

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.belvetec.ang.R
import com.belvetec.ang.handler.HotspotManager
import com.belvetec.ang.handler.hotspotRuntimePermission
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Tall enough that the lazy list composes every item, the error card and buttons included. */
@Config(qualifiers = "w400dp-h1600dp")
@RunWith(AndroidJUnit4::class)
class HotspotActivityTest {

    @get:Rule
    val rule = createAndroidComposeRule<HotspotActivity>()

    /**
     * Resolves strings through the activity, so expected text follows its locale.
     */
    private fun text(id: Int) = rule.activity.getString(id)

    /**
     * Sends the app's status broadcast to its own package with the given key; these tests use 11
     * for the VPN running and 41 for it stopping.
     */
    private fun vpnBroadcast(key: Int) {
        rule.activity.sendBroadcast(
            Intent("com.manvpn.android.action.activity")
                .setPackage(rule.activity.packageName)
                .putExtra("key", key)
        )
        // Waits so the screen recomposes with the new state before the caller's assertions.
        rule.waitForIdle()
    }

    /**
     * Sharing starts asynchronously, so text is polled for up to 10 s.
     */
    private fun waitForText(value: String) =
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(value)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * HotspotManager's state is reached without an instance and so outlives the activity; it is
     * reset after each test to sharing off, no VPN, Wi-Fi mode and the system hotspot type.
     */
    @After
    fun resetManager() {
        HotspotManager.stopSharing()
        HotspotManager.setVpnRunning(false)
        HotspotManager.setMode(HotspotManager.Mode.WIFI)
        HotspotManager.setHotspotType(HotspotManager.HotspotType.SYSTEM)
    }

    @Test
    fun usbSharingFollowsTheVpn() {
        // onNode needs exactly one match, so the sharing switch must be the only toggleable node.
        val switch = rule.onNode(isToggleable())
        switch.assertIsNotEnabled()
        rule.onNodeWithText(text(R.string.manvpn_hotspot_connect_vpn_first)).assertExists()

        vpnBroadcast(11)
        switch.assertIsEnabled()
        rule.onNodeWithText(text(R.string.manvpn_hotspot_connect_vpn_first)).assertDoesNotExist()

        // Matching on both text and selectable picks the USB mode option rather than any other
        // node with that label.
        rule.onNode(hasText(text(R.string.manvpn_hotspot_usb)) and isSelectable()).performClick()
        switch.performClick()
        waitForText(text(R.string.manvpn_hotspot_proxy))
        switch.assertIsOn()
        // The address comes from the manager and must appear on screen as text.
        val shown = HotspotManager.state.value.proxyAddress!!
        assertEquals(HotspotManager.Sharing.ON, HotspotManager.state.value.sharing)
        rule.onNodeWithText(shown).assertExists()
        // With USB sharing on, a button to the tether settings is offered.
        rule.onNodeWithText(text(R.string.manvpn_hotspot_open_tether_settings)).assertExists()

        // The VPN going down ends sharing with its own error.
        vpnBroadcast(41)
        waitForText(text(R.string.manvpn_hotspot_error_vpn_stopped))
        switch.assertIsOff()
        // Dismiss clears the error card.
        rule.onNodeWithText(text(R.string.manvpn_hotspot_dismiss)).performClick()
        rule.onNodeWithText(text(R.string.manvpn_hotspot_error_vpn_stopped)).assertDoesNotExist()
    }

    @Test
    fun wifiErrorsOfferTheirRecovery() {
        vpnBroadcast(11)
        val switch = rule.onNode(isToggleable())

        // No hotspot interface here: the system hotspot counts as off.
        switch.performClick()
        waitForText(text(R.string.manvpn_hotspot_error_system_hotspot_off))
        // The recovery button opens the system tether settings screen.
        rule.onNodeWithText(text(R.string.manvpn_hotspot_open_hotspot_settings)).performClick()
        rule.waitForIdle()
        assertEquals("android.settings.TETHER_SETTINGS", shadowOf(rule.activity).nextStartedActivity.action)

        // Local-only asks for the runtime permission; a retryable denial offers Retry.
        rule.onNode(hasText(text(R.string.manvpn_hotspot_local_only)) and isSelectable()).performClick()
        // The permission the screen is expected to request for local-only sharing.
        val permission = hotspotRuntimePermission(35)
        val shadow = shadowOf(rule.activity)
        val packages = shadowOf(rule.activity.packageManager)
        // With a rationale available, the denial counts as retryable.
        packages.setShouldShowRequestPermissionRationale(permission, true)
        switch.performClick()
        rule.waitForIdle()
        deny(permission)
        waitForText(text(R.string.manvpn_hotspot_error_permission_nearby))
        // Retry requests the permission again; the next deny answers that request.
        rule.onNodeWithText(text(R.string.manvpn_hotspot_retry)).performClick()
        rule.waitForIdle()

        // Denied again with no rationale left: the app settings page is the way out.
        packages.setShouldShowRequestPermissionRationale(permission, false)
        deny(permission)
        waitForText(text(R.string.manvpn_hotspot_error_permission_nearby_settings))
        rule.onNodeWithText(text(R.string.manvpn_hotspot_open_app_settings)).performClick()
        rule.waitForIdle()
        // The app details page is opened for this package through a package: URI.
        val settings = shadow.nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:${rule.activity.packageName}", settings.dataString)
    }

    /** Answers the pending permission request with a denial, as the system's dialog does. */
    private fun deny(permission: String) {
        // Exactly this one permission must have been requested.
        val request = shadowOf(rule.activity).lastRequestedPermission
        assertEquals(listOf(permission), request.requestedPermissions.toList())
        // The permission names and results go under the extra keys the platform uses to deliver a
        // permission answer.
        val answer = Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", arrayOf(permission))
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(PackageManager.PERMISSION_DENIED))
        // Dispatches the answer through the activity's permission result path, so the screen's
        // permission callback receives the denial.
        shadowOf(rule.activity).internalCallDispatchActivityResult(
            "@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer
        )
        rule.waitForIdle()
    }
}
