/*
 * The About screen and the update dialogs it drives, with the update URL pointed at a local
 * HTTP server (UpdateServer).
 */
package com.belvetec.ang.ui

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.belvetec.ang.BuildConfig
import com.belvetec.ang.core.CoreNativeManager
import com.belvetec.ang.handler.AppUpdateManager
import com.belvetec.ang.handler.UpdateServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class AboutActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<AboutActivity>()
    private val server = UpdateServer()
    private val next = BuildConfig.VERSION_CODE + 1

    @After
    fun stop() = server.stop()

    private fun waitFor(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    @Test
    fun showsVersionRowsAndOpensLinks() {
        rule.onNodeWithText("v1.0.3 (" + CoreNativeManager.getLibVersion() + ")").assertExists()
        listOf("Check for update", "WhatsApp", "Telegram channel", "Telegram bot (SG/MY)",
            "Telegram bot (Shinjiru)").forEach { rule.onNodeWithContentDescription(it).assertExists() }
        rule.onNodeWithContentDescription("Website").performClick()
        val started = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://www.app-site.example", started.dataString)
    }

    @Test
    fun checkRowShowsUpToDateOfferAndFailure() {
        server.publish(BuildConfig.VERSION_CODE)
        rule.onNodeWithContentDescription("Check for update").performClick()
        waitFor("You are using the latest version.")
        click("OK")

        server.publish(next)
        rule.onNodeWithContentDescription("Check for update").performClick()
        waitFor("Version 9.9.$next is available.")
        rule.onNodeWithText("Faster connect").assertExists()
        click("Not now")
        // The dismissed version is passed over by automatic checks only.
        runBlocking {
            assertEquals(AppUpdateManager.CheckResult.UpToDate, AppUpdateManager.checkForUpdate(false))
            assertTrue(AppUpdateManager.checkForUpdate(true) is AppUpdateManager.CheckResult.Available)
        }

        server.stop()
        rule.onNodeWithContentDescription("Check for update").performClick()
        waitFor("Update check failed. Please try again later.")
    }

    @Test
    fun downloadRejectsBadHashThenAsksPermissionAndStartsInstaller() {
        server.publish(next, sha = "00".repeat(32))
        rule.onNodeWithContentDescription("Check for update").performClick()
        waitFor("Download")
        click("Download")
        waitFor("The downloaded file is damaged (checksum mismatch). It has been deleted.")
        assertFalse(File(rule.activity.cacheDir, "updates/update.apk").exists())
        click("OK")

        server.publish(next)
        rule.onNodeWithContentDescription("Check for update").performClick()
        waitFor("Download")
        click("Download")
        waitFor("Open settings")
        shadowOf(rule.activity.packageManager).setCanRequestPackageInstalls(true)
        click("Open settings")
        val activity = shadowOf(rule.activity)
        val settings = activity.nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        activity.receiveResult(settings, Activity.RESULT_OK, null)

        rule.waitUntil(10_000) { generateSequence { activity.nextStartedActivity }.any { it.type == APK } }
        rule.onNodeWithText("Open settings").assertDoesNotExist()
    }

    private companion object {
        const val APK = "application/vnd.android.package-archive"
    }
}
