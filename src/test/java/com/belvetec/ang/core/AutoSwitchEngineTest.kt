/*
 * AutoSwitchEngine.decide: failover in list order, return to the primary, and staying put when
 * every server failed.
 */
package com.belvetec.ang.core

import com.belvetec.ang.core.AutoSwitchEngine.Action
import org.junit.Assert.assertEquals
import org.junit.Test

class AutoSwitchEngineTest {
    /**
     * The list order is the failover order, and A is the primary because it is the first entry.
     */
    private val servers = listOf("A", "B", "C")

    /**
     * A switch needs two failed checks in a row. The first failed check must return Stay while
     * counting the failure in the new state, and the second check yields the decision that is
     * returned.
     */
    private fun failTwice(state: AutoSwitchEngine.State): AutoSwitchEngine.Decision {
        val first = AutoSwitchEngine.decide(state, servers, true, false, null)
        assertEquals(Action.Stay, first.action)
        return AutoSwitchEngine.decide(first.newState, servers, true, false, null)
    }

    @Test
    fun failsOverInOrderThenStaysWhenAllFailed() {
        val toB = failTwice(AutoSwitchEngine.initialState("A"))
        assertEquals(Action.SwitchTo("B"), toB.action)
        val toC = failTwice(toB.newState)
        assertEquals(Action.SwitchTo("C"), toC.action)
        // Once C has also failed twice, no untried server is left. The engine stays on C and
        // resets the failure count to 0 instead of cycling back to A.
        val allFailed = failTwice(toC.newState)
        assertEquals(Action.Stay, allFailed.action)
        assertEquals("C", allFailed.newState.currentGuid)
        assertEquals(0, allFailed.newState.consecutiveFailures)
    }

    @Test
    fun returnsToPrimaryWhenItAnswersAgain() {
        val onB = failTwice(AutoSwitchEngine.initialState("A")).newState
        // With the current server healthy, the last argument decides: false keeps B, and true
        // switches back to A with a state equal to a fresh start on A.
        val stay = AutoSwitchEngine.decide(onB, servers, true, true, false)
        assertEquals(Action.Stay, stay.action)
        val back = AutoSwitchEngine.decide(onB, servers, true, true, true)
        assertEquals(Action.SwitchTo("A"), back.action)
        assertEquals(AutoSwitchEngine.initialState("A"), back.newState)
        // Disabled, or fewer than two servers: never switches.
        assertEquals(Action.Stay, AutoSwitchEngine.decide(onB, servers, false, true, true).action)
        // A list with one entry gives Stay even on a failed check, because there is no other
        // server to move to.
        assertEquals(Action.Stay, AutoSwitchEngine.decide(onB, listOf("B"), true, false, null).action)
    }
}
