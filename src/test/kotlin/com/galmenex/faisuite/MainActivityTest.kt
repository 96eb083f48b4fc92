/*
 * Starts MainActivity with no stored pairing, checks that pairing is offered, then checks that
 * Connect opens the form with device name and pairing link fields.
 */
package com.galmenex.faisuite

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun unpairedStartOffersPairing() {
        compose.onNodeWithText("Connect this phone").assertExists()
        compose.onNodeWithText("Connect").performClick()
        compose.onNodeWithText("Device name").assertExists()
        compose.onNodeWithText("Pairing link").assertExists()
    }
}
