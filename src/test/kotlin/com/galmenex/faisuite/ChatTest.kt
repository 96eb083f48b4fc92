/*
 * Robolectric tests of the Chat screen against stubs.Workstation: the first load, a stopped
 * workstation, sending a prompt, starting a new session, clearing the local log and forgetting the
 * pairing. Each test pairs first, through AppLauncher or pairPhone, and waits up to 20 seconds for
 * visible text.
 */
package com.galmenex.faisuite

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Workstation

@RunWith(RobolectricTestRunner::class)
class ChatTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @get:Rule
    val app = AppLauncher()

    @Test
    fun chatLoadsFromTheWorkstation() {
        app.launchPaired()
        compose.waitFor("Remote session ready for Test phone.")
        assertTrue(compose.shows("Connected"))
        assertTrue(compose.shows("Model: ${Workstation.MODEL}"))
        assertTrue(compose.shows("Error: none"))
    }

    @Test
    fun chatReportsTheWorkstationDown() {
        pairPhone()
        // Stopping the workstation after pairing makes the first fetch fail; running() in finally
        // starts it again for later tests.
        Workstation.running().stop()
        try {
            app.launch()
            compose.waitFor("Disconnected")
            assertTrue(compose.shows("Error: Failed to connect to ${Workstation.HOST}"))
        } finally {
            Workstation.running()
        }
    }

    @Test
    fun sendShowsThePromptAndTheReply() {
        app.launchPaired()
        compose.waitFor("Remote session ready")
        // Send stays disabled while the text field is empty.
        compose.onNodeWithText("Send").assertIsNotEnabled()
        compose.onNode(hasSetTextAction()).performTextInput("render the intro")
        compose.onNodeWithText("Send").performClick()
        // The reply echoes the prompt and counts its words, three here.
        compose.waitFor("Received \"render the intro\" (3 words) from Test phone.")
        assertTrue(compose.shows("render the intro"))
    }

    @Test
    fun newSessionResetsTheWorkstationChat() {
        val api = pairPhone()
        app.launch()
        compose.waitFor("Remote session ready")
        compose.onNodeWithText("New session").performClick()
        // The welcome line disappearing marks the reset, and then the workstation itself is asked
        // whether its chat is empty.
        compose.waitUntil(20_000) { !compose.shows("Remote session ready") }
        assertTrue(runBlocking { api.chat() }.isEmpty())
    }

    @Test
    fun clearedEventsStayHiddenAfterTheNextFetch() {
        app.launchPaired()
        compose.waitFor("Remote session ready")
        compose.onNodeWithText("Clear log").performClick()
        // Clear log hides the events at once, and the fetch after sending must not bring the
        // cleared ones back.
        assertFalse(compose.shows("Remote session ready"))
        compose.onNode(hasSetTextAction()).performTextInput("after the clear")
        compose.onNodeWithText("Send").performClick()
        compose.waitFor("Received \"after the clear\"")
        assertFalse(compose.shows("Remote session ready"))
    }

    @Test
    fun forgetReturnsToConnectThisPhone() {
        app.launchPaired()
        compose.waitFor("Remote session ready")
        compose.onNodeWithText("Settings").performClick()
        compose.onNodeWithText("Forget").performClick()
        compose.waitFor("Connect this phone")
        // Forget must also erase the stored pairing, not only change the screen.
        assertFalse(ConnectionStore(appContext).read().paired)
    }
}
