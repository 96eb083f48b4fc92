/*
 * Each test starts from a setup that pairs, replaces the launched activity's content with
 * ControlScreen over the pairing's RemoteApi and waits for the EDITOR context line. The tests then
 * drive tabs, list or folder mode, long presses and taps. They check the screen, the workstation's
 * control revisions and mode, or what ControlPreferences stored.
 */
package com.galmenex.faisuite

import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The Controls tab is not shown in this product profile, so ControlScreen is composed on its own,
// with the app's RemoteApi against the workstation stand-in.
@RunWith(RobolectricTestRunner::class)
class ControlTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @get:Rule
    val app = AppLauncher()

    private lateinit var api: RemoteApi

    @Before
    fun showControls() {
        api = pairPhone()
        // setContent inside onActivity runs on the main thread and replaces whatever MainActivity
        // had composed.
        app.launch().onActivity { it.setContent { FaiVisualTheme { ControlScreen(api) } } }
        compose.waitFor("fAI Remote for Unreal context: EDITOR")
    }

    /**
     * Reads the workstation's current revision of one control; single throws unless exactly one
     * control has that id. A run shows as the revision moving from "1" to "2".
     */
    private fun revision(id: String) = runBlocking { api.controls() }.controls.single { it.id == id }.revision

    @Test
    fun tabsAndModesFilterTheControls() {
        assertTrue(compose.shows("Add cube"))
        assertFalse(compose.shows("Play in editor"))
        compose.onNodeWithText("Tools").performClick()
        assertTrue(compose.shows("Play in editor"))
        assertFalse(compose.shows("Add cube"))
        compose.onNodeWithText("Custom").performClick()
        // No favorites have been added yet, so Custom shows no Tools control.
        assertFalse(compose.shows("Play in editor"))
        compose.onNodeWithText("Add/Create").performClick()
        // Tapping List mode switches to folder mode, which shows group headings such as SHAPES and
        // ACTORS and is saved in ControlPreferences.
        compose.onNodeWithText("List mode").performClick()
        compose.waitFor("Folder mode")
        assertTrue(compose.shows("SHAPES"))
        assertTrue(compose.shows("ACTORS"))
        assertTrue(ControlPreferences(appContext).folderMode())
    }

    @Test
    fun longPressAddsToCustomOrHides() {
        compose.onNodeWithText("Add cube").performTouchInput { longClick() }
        compose.waitFor("Add cube added to Custom.")
        compose.onNodeWithText("Custom").performClick()
        assertTrue(compose.shows("Add cube"))
        compose.onNodeWithText("Add/Create").performClick()
        // Hidden controls must be shown before one can be long-pressed to hide it.
        compose.onNodeWithText("Show hidden").performClick()
        compose.onNodeWithText("Add empty actor").performTouchInput { longClick() }
        compose.waitFor("Hidden")
        compose.onNodeWithText("Hide hidden").performClick()
        assertFalse(compose.shows("Add empty actor"))
        // Both sets hold control ids rather than titles: add.cube and add.empty.
        assertEquals(setOf("add.cube") to setOf("add.empty"), ControlPreferences(appContext).let { it.favorites() to it.hidden() })
    }

    @Test
    fun tapRunsAControlThatTakesNoValues() {
        compose.onNodeWithText("Tools").performClick()
        compose.onNodeWithText("Play in editor").performClick()
        compose.waitFor("Play in editor completed.")
        // Revision 2 shows that the workstation ran the control once, and mode PLAY shows its
        // effect.
        assertEquals("2", revision("tools.play"))
        assertEquals("PLAY", runBlocking { api.controls() }.mode)
    }

    @Test
    fun requiredValuesOpenTheNameFormThatConfirmSends() {
        compose.onNodeWithText("Add empty actor").performClick()
        compose.waitFor("Enter the typed Add empty actor values.")
        compose.onNodeWithText("Entity name").performTextReplacement("Spawn point")
        compose.onNodeWithText("Confirm").performClick()
        compose.waitFor("Add empty actor completed.")
        assertFalse(compose.shows("Entity name"))
        assertEquals("2", revision("add.empty"))
    }

    @Test
    fun disabledControlIgnoresTheTap() {
        compose.onNodeWithText("Tools").performClick()
        compose.onNodeWithText("Stop play").performClick()
        // A disabled control shows no message to wait for, so waitForIdle lets any reaction
        // settle. The checks then confirm that nothing ran: the context stays EDITOR and the
        // revision stays 1.
        compose.waitForIdle()
        assertTrue(compose.shows("context: EDITOR"))
        assertEquals("1", revision("tools.stop"))
    }
}
