/*
 * The activation screen as a user drives it (device ID, Copy, wrong codes) and the device ID
 * fallback of ActivationManager. No test makes a valid code; the app must stay not activated.
 */
package com.belvetec.ang.ui.main

import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.provider.Settings
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.belvetec.ang.R
import com.belvetec.ang.handler.ActivationManager
import java.util.Base64
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** A phone-sized screen: at Robolectric's default 470 dp the lazy list leaves the message uncomposed. */
@Config(qualifiers = "w411dp-h891dp")
@RunWith(AndroidJUnit4::class)
class ActivationActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<ActivationActivity>()

    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * Replaces the field's text, taps Activate, then waits up to 5 s for the message resolved from
     * the given resource, so the check follows the current locale.
     */
    private fun submitAndExpect(code: String, message: Int) {
        rule.onNode(hasSetTextAction()).performTextReplacement(code)
        rule.onNodeWithText(app.getString(R.string.manvpn_activation_activate)).performClick()
        val text = app.getString(message)
        rule.waitUntil(5_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun screenShowsAndCopiesIdAndRejectsWrongCodes() {
        // Read from the manager, so the screen must show the same ID that it computes.
        val deviceId = ActivationManager.getDeviceId(app)
        rule.onNodeWithText(deviceId).assertExists()
        // Copy puts the ID on the clipboard and shows the success toast.
        rule.onNodeWithText(app.getString(R.string.copy)).performClick()
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(deviceId, clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals(app.getString(R.string.toast_success), ShadowToast.getTextOfLatestToast())

        // A blank code cannot be submitted; garbled text and a wrong signature can.
        rule.onNode(hasSetTextAction()).performTextReplacement("   ")
        // Spaces alone leave the Activate button disabled.
        rule.onNodeWithText(app.getString(R.string.manvpn_activation_activate)).assertIsNotEnabled()
        submitAndExpect("garbled ###", R.string.manvpn_activation_malformed)
        // 64 bytes from a seeded Random are valid Base64 yet carry no valid signature, and the
        // seed makes the result the same on every run.
        submitAndExpect(Base64.getEncoder().encodeToString(ByteArray(64).also { java.util.Random(7).nextBytes(it) }), R.string.manvpn_activation_invalid)
        assertFalse(ActivationManager.isActivated())

        // Recreating the activity must show the same ID again.
        rule.activityRule.scenario.recreate()
        rule.onNodeWithText(deviceId).assertExists()
    }

    @Test
    fun blankCodeIsMalformedWithoutVerifying() {
        // Built directly, without an activity, to reach the view model's own blank check.
        val viewModel = ActivationViewModel(app)
        viewModel.onAction(ActivationAction.CodeChanged(" \n "))
        // performActivation suspends, so runBlocking waits until the result is in uiState.
        runBlocking { viewModel.performActivation() }
        assertEquals(R.string.manvpn_activation_malformed, viewModel.uiState.value.messageRes)
        // Verifying is not left on after a blank code is rejected.
        assertFalse(viewModel.uiState.value.isVerifying)
        assertFalse(ActivationManager.isActivated())
    }

    @Test
    fun deviceIdFallsBackToAStoredUuid() {
        val resolver = app.contentResolver
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
        // A usable ANDROID_ID is returned as it is.
        assertEquals("0123456789abcdef", ActivationManager.getDeviceId(app))

        // With no ANDROID_ID, the manager has to produce a fallback.
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, null)
        val fallback = ActivationManager.getDeviceId(app)
        // fromString throws unless the fallback is a UUID string.
        UUID.fromString(fallback)
        // A second call returns the same value, so the fallback is stored rather than made again.
        assertEquals(fallback, ActivationManager.getDeviceId(app))
        // The known-bad emulator ID also uses the stored fallback.
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c")
        assertEquals(fallback, ActivationManager.getDeviceId(app))
    }
}
