/*
 * The profile delete dialog: confirm hands back the guid, dismiss calls onDismissRemove, and no
 * target shows nothing.
 */
package com.belvetec.ang.ui.main

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MainDialogsTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun confirmAndDismiss() {
        // Held in snapshot state, so setting it to null later recomposes the dialog away.
        val target = mutableStateOf<ServerDeleteTarget?>(ServerDeleteTarget("guid-1", "Tokyo 1"))
        val confirmed = mutableListOf<String>()
        var dismissed = 0
        // The callbacks only record calls and never clear the target, so the dialog stays open for
        // the Cancel tap after OK.
        rule.setContent {
            MainDialogs(
                showRemoveConfirm = target.value,
                onDismissRemove = { dismissed++ },
                onConfirmRemove = { confirmed += it },
            )
        }
        // The profile's remarks appear in the dialog.
        rule.onNodeWithText("Tokyo 1").assertExists()
        rule.onNodeWithText("OK").performClick()
        assertEquals(listOf("guid-1"), confirmed)

        rule.onNodeWithText("Cancel").performClick()
        assertEquals(1, dismissed)

        // With no target, the dialog, found by its title, is not shown.
        target.value = null
        rule.onNodeWithText("Delete this profile?").assertDoesNotExist()
    }
}
