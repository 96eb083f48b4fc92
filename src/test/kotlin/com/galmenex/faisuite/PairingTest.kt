package com.galmenex.faisuite

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Workstation

@RunWith(RobolectricTestRunner::class)
class PairingTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun pairingWithThePrintedLinkShowsTheFirstChat() {
        compose.onNodeWithText("Connect").performClick()
        compose.onNodeWithText("Device name").performTextReplacement("Test phone")
        compose.onNodeWithText("Pairing link").performTextInput(Workstation.running().apply { reset() }.pairingLink)
        compose.onNodeWithText("Pair").performClick()
        compose.waitUntil(20_000) { shows("Remote session ready for Test phone.") }
        assertTrue(!shows("Pairing link"))
        val settings = ConnectionStore(compose.activity).read()
        assertTrue(settings.paired)
        assertEquals("https://${Workstation.HOST}", settings.endpoint)
        assertEquals("Test phone", settings.deviceName)
    }
}
