/*
 * The launcher screen: each destination row opens its screen, and the connect switch opens the
 * activation screen while the device is not activated.
 */
package com.belvetec.ang.ui.main

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.belvetec.ang.ui.AboutActivity
import com.belvetec.ang.ui.settings.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Takes the class name of the next started activity off the shadow queue, or null when none is
     * waiting.
     */
    private fun nextStarted(): String? =
        shadowOf(rule.activity).nextStartedActivity?.component?.className

    @Test
    fun destinationsOpenTheirScreens() {
        val expected = mapOf(
            "Settings" to SettingsActivity::class.java.name,
            "Hotspot sharing" to HotspotActivity::class.java.name,
            "About" to AboutActivity::class.java.name,
            "Activation" to ActivationActivity::class.java.name,
        )
        // nextStarted removes the intent it returns, so each check sees only the click just made.
        expected.forEach { (label, activity) ->
            rule.onNodeWithText(label).performClick()
            assertEquals(activity, nextStarted())
        }
        // Subscriptions and Routing have no screen here.
        rule.onNodeWithText("Subscriptions").performClick()
        rule.onNodeWithText("Routing").performClick()
        // Both taps together must leave the queue empty.
        assertNull(nextStarted())
    }

    @Test
    fun switchOpensActivationWhileNotActivated() {
        // Tapping the switch while not activated opens activation instead of connecting.
        rule.onNode(isToggleable()).performClick()
        assertEquals(ActivationActivity::class.java.name, nextStarted())
        // The status line stays unchanged.
        rule.onNodeWithText("Not connected").assertExists()
    }
}
