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
import androidx.compose.ui.test.performScrollTo
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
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
    /**
     * A local update server; each test publishes the version code, and optionally the checksum,
     * that the app's update check will read.
     */
    private val server = UpdateServer()
    /**
     * One above the installed build, so it reads as a newer version.
     */
    private val next = BuildConfig.VERSION_CODE + 1

    /**
     * JUnit builds a new instance per test, so these resets run before each test's activity is
     * launched by the rule.
     */
    init {
        // Statics outlive a Robolectric test: the ViewModel factory keeps the first test's
        // Application and FileProvider its data dir, so the APK path would not match the roots.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .let { (it.get(null) as MutableMap<*, *>).clear() }
    }

    @After
    fun stop() = server.stop()

    /**
     * The check runs off the main thread, so dialog text is polled for up to 10 s.
     */
    private fun waitFor(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    @Test
    fun showsVersionRowsAndOpensLinks() {
        // The version row joins a fixed version name with the native library's version in
        // parentheses.
        rule.onNodeWithText("v1.0.3 (" + CoreNativeManager.getLibVersion() + ")").assertExists()
        listOf("ManVPN", "Check for update", "WhatsApp", "Telegram channel", "Telegram bot (SG/MY)",
            "Telegram bot (Shinjiru)").forEach { rule.onNodeWithContentDescription(it).assertExists() }
        // Scrolled into view first, so the click lands even when the row is below the visible
        // area.
        rule.onNodeWithContentDescription("Website").performScrollTo().performClick()
        val started = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://www.app-site.example", started.dataString)
    }

    @Test
    fun checkRowShowsUpToDateOfferAndFailure() {
        // Publishing the installed code makes a manual check report that the app is current.
        server.publish(BuildConfig.VERSION_CODE)
        rule.onNodeWithContentDescription("Check for update").performClick()
        waitFor("You are using the latest version.")
        click("OK")

        server.publish(next)
        rule.onNodeWithContentDescription("Check for update").performClick()
        // The offer names the published code as 9.9.<code> and shows its release notes.
        waitFor("Version 9.9.$next is available.")
        rule.onNodeWithText("Faster connect").assertExists()
        click("Not now")
        // The dismissed version is passed over by automatic checks only.
        runBlocking {
            // runBlocking calls the suspending check directly against the same server; false is
            // the automatic path and true the manual one.
            assertEquals(AppUpdateManager.CheckResult.UpToDate, AppUpdateManager.checkForUpdate(false))
            assertTrue(AppUpdateManager.checkForUpdate(true) is AppUpdateManager.CheckResult.Available)
        }

        // With the server down, the manual check fails and the error dialog appears.
        server.stop()
        rule.onNodeWithContentDescription("Check for update").performClick()
        waitFor("Update check failed. Please try again later.")
    }

    @Test
    fun downloadRejectsBadHashThenAsksPermissionAndStartsInstaller() {
        // With this checksum published, the download is expected to be rejected and its file
        // removed from the update cache.
        server.publish(next, sha = "00".repeat(32))
        rule.onNodeWithContentDescription("Check for update").performClick()
        waitFor("Download")
        click("Download")
        waitFor("The downloaded file is damaged (checksum mismatch). It has been deleted.")
        assertFalse(File(rule.activity.cacheDir, "updates/update.apk").exists())
        click("OK")

        // Published again without a checksum argument, the download is expected to pass and reach
        // the install-permission prompt.
        server.publish(next)
        rule.onNodeWithContentDescription("Check for update").performClick()
        waitFor("Download")
        click("Download")
        waitFor("Open settings")
        // Granted before the tap, so the flow sees the permission when the settings screen
        // returns.
        shadowOf(rule.activity.packageManager).setCanRequestPackageInstalls(true)
        click("Open settings")
        val activity = shadowOf(rule.activity)
        val settings = activity.nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        // Feeding RESULT_OK back resumes the install flow in the activity.
        activity.receiveResult(settings, Activity.RESULT_OK, null)

        // Drains the started-activity queue until it is empty, looking for one with the APK type,
        // which is the installer intent.
        rule.waitUntil(10_000) { generateSequence { activity.nextStartedActivity }.any { it.type == APK } }
        // The permission prompt must be gone once the installer starts.
        rule.onNodeWithText("Open settings").assertDoesNotExist()
    }

    private companion object {
        const val APK = "application/vnd.android.package-archive"
    }
}
