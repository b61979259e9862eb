/*
 * Start command (not an asserting test): launches com.belvetec.ang.ui.main.MainActivity in its Robolectric
 * host (SDK 35, native graphics), prints the texts the screen shows and writes target/screenshots/main.png.
 * Run: mvn -q test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false   (excluded from the normal run)
 */
package com.belvetec.ang

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import com.belvetec.ang.ui.main.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Robolectric runs this with native graphics so that captureToImage draws real pixels. The
 * qualifiers fix a 360 by 800 dp screen at xhdpi density, which is two pixels per dp.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp-xhdpi")
class AppHost {
    /**
     * Launches MainActivity before the test body runs and gives access to both its Compose tree
     * and the activity object.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        rule.waitForIdle()
        println("== ${rule.activity.javaClass.name} shows:")
        // Accepts every node, so the loop below walks the whole semantics tree.
        val all = SemanticsMatcher("any node") { true }
        // Uses the unmerged tree so that child texts stay in their own nodes instead of being
        // folded into a clickable parent, which means each label prints on its own line.
        for (node in rule.onAllNodes(all, useUnmergedTree = true).fetchSemanticsNodes()) {
            val c = node.config
            c.getOrNull(SemanticsProperties.Text)?.forEach { println("  ${it.text}") }
            c.getOrNull(SemanticsProperties.EditableText)?.let { println("  [field] ${it.text}") }
            c.getOrNull(SemanticsProperties.ContentDescription)?.forEach { println("  [icon] $it") }
        }
        // Peeks at the activity the screen launched on start, such as a redirect, and leaves the
        // intent in Robolectric's queue.
        shadowOf(rule.activity).peekNextStartedActivity()?.let { println("== it started: $it") }
        val dir = File("target/screenshots").apply { mkdirs() }
        // Takes one capture per root. Popups and dialogs get their own root, so the first root is
        // saved as main.png and each further root as main-1.png, main-2.png and so on.
        rule.onAllNodes(isRoot()).fetchSemanticsNodes().indices.forEach { i ->
            val file = File(dir, if (i == 0) "main.png" else "main-$i.png")
            val bitmap = rule.onAllNodes(isRoot())[i].captureToImage().asAndroidBitmap()
            // PNG is lossless, so the quality value of 100 has no effect on the file.
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("== screenshot: ${file.absolutePath} (${bitmap.width}x${bitmap.height})")
        }
    }
}
