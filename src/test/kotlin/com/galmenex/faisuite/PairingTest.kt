/*
 * Robolectric tests of the pairing form on a fresh MainActivity: typed links, app links, scanned
 * QR codes and the Tailscale store link. The workstation is reset when each test instance is
 * built, and its printed link is kept; setup taps Connect. Outcomes are read from status text on
 * screen and from the settings ConnectionStore stored.
 */
package com.galmenex.faisuite

import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.CodeScannerStandIn
import stubs.Workstation

@RunWith(RobolectricTestRunner::class)
class PairingTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * JUnit builds one instance per test, so every test gets a freshly reset workstation and its
     * link.
     */
    private val link = freshWorkstation().pairingLink

    @Before
    fun openPairing() {
        compose.onNodeWithText("Connect").performClick()
    }

    private fun pair(pairingLink: String) {
        compose.onNodeWithText("Pairing link").performTextReplacement(pairingLink)
        compose.onNodeWithText("Pair").performClick()
    }

    @Test
    fun pairingWithThePrintedLinkShowsTheFirstChat() {
        compose.onNodeWithText("Device name").performTextReplacement("Test phone")
        pair(link)
        compose.waitFor("Remote session ready for Test phone.")
        assertFalse(compose.shows("Pairing link"))
        val settings = ConnectionStore(compose.activity).read()
        assertTrue(settings.paired)
        // The stored endpoint is the workstation's HTTPS address, not the link itself.
        assertEquals("https://${Workstation.HOST}", settings.endpoint)
        assertEquals("Test phone", settings.deviceName)
    }

    @Test
    fun refusedLinksLeaveThePhoneUnpaired() {
        compose.onNodeWithText("Pair").assertIsNotEnabled()
        // Three refusals in turn: a link without a scheme, an HTTPS host that is not a private
        // Tailscale one, and a code that fails validation. Each message shows before the next link
        // is tried.
        pair("workstation.tailnet.ts.net/?pairing=a&code=b")
        compose.waitFor("Invalid pairing link.")
        pair("https://workstation.example.com/?pairing=a&code=b")
        compose.waitFor("Pairing endpoint must use private Tailscale HTTPS.")
        // Replaces the link's numeric code with one that contains a letter and keeps the rest of
        // the link.
        pair(link.replace(Regex("code=\\d+"), "code=000000x"))
        compose.waitFor("Pairing code is not valid.")
        assertFalse(ConnectionStore(compose.activity).read().paired)
    }

    @Test
    fun appLinkPairsWithTheTailnetEndpointItNames() {
        // An app link names the endpoint in its query, with the rest of the printed link's query
        // appended. A non-tailnet endpoint is refused first.
        pair("://pair?endpoint=https://workstation.example.com&${link.substringAfter('?')}")
        compose.waitFor("Pairing endpoint must use private Tailscale HTTPS.")
        pair("://pair?endpoint=https://${Workstation.HOST}&${link.substringAfter('?')}")
        compose.waitFor("Remote session ready")
    }

    @Test
    fun scannedCodeFillsTheLinkThatPairs() {
        // The spaces around the link check that a scanned value still pairs once it fills the
        // field.
        CodeScannerStandIn.nextScan = CodeScannerStandIn.Code(" $link ")
        compose.onNodeWithText("Scan QR code").performClick()
        compose.waitFor("Pairing link scanned.")
        compose.onNodeWithText("Pair").performClick()
        compose.waitFor("Remote session ready")
    }

    @Test
    fun scansWithoutALinkAreReported() {
        // Each outcome is set just before its own tap; an empty code counts as holding no link.
        val outcomes = mapOf(
            CodeScannerStandIn.Code("") to "That QR code did not contain a pairing link.",
            CodeScannerStandIn.Cancelled to "QR scan cancelled.",
            CodeScannerStandIn.Failed to "Could not scan the pairing QR code.",
        )
        for ((scan, message) in outcomes) {
            CodeScannerStandIn.nextScan = scan
            compose.onNodeWithText("Scan QR code").performClick()
            compose.waitFor(message)
        }
        // Pair stays disabled because no scan filled the link field.
        compose.onNodeWithText("Pair").assertIsNotEnabled()
    }

    @Test
    fun getTailscaleOpensTheStorePage() {
        compose.onNodeWithText("Get Tailscale").performClick()
        val intent = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://play.google.com/store/apps/details?id=com.tailscale.ipn", intent.dataString)
    }
}
