/*
 * Robolectric tests of the Tasks tab: listing monitors, schedules and events; loading a tab chosen
 * while Settings is open; leaving a poll mid-flight; alternate data files; and recovery after an
 * error. Tests pair, sometimes reset the workstation to another JSON data file, launch and read
 * text on screen. The last test calls api.scheduler directly to check that the older Scheduler
 * format parses.
 */
package com.galmenex.faisuite

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Workstation

@RunWith(RobolectricTestRunner::class)
class TasksTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @get:Rule
    val app = AppLauncher()

    @Test
    fun tasksTabShowsMonitorsAndSchedules() {
        app.launchPaired()
        compose.onNodeWithText("Tasks").performClick()
        compose.waitFor("Cinematic render")
        for (text in listOf("Movie render monitor", "RUNNING", "Frame 42 of 100", "/Game/Cinematics/Intro", "RECENT EVENTS", "STARTED",
            "Lighting bake monitor", "Frame 31 of 60", "Nightly lighting build", "COMPLETED", "Lighting build finished in 14 minutes.",
            "Weekly cache cleanup", "DISABLED")) {
            // performScrollToNode fails when no node has the text, so scrolling to each item also
            // asserts that it is present.
            compose.onNode(hasScrollAction()).performScrollToNode(hasText(text))
        }
    }

    @Test
    fun tabChosenBehindTheConnectionScreenLoadsWhenItCloses() {
        app.launchPaired()
        compose.waitFor("Remote session ready")
        compose.onNodeWithText("Settings").performClick()
        // Tasks is tapped while Settings covers the tabs, and its data must load once Settings
        // closes.
        compose.onNodeWithText("Tasks").performClick()
        compose.onNodeWithText("Close").performClick()
        compose.waitFor("Cinematic render")
    }

    @Test
    fun tasksLeftMidPollLeaveNoErrorOnTheChat() {
        val api = pairPhone()
        app.launch()
        compose.waitFor("Remote session ready")
        // Sends a prompt whose reply the Chat tab shows later.
        runBlocking { api.send("after the poll") }
        // The workstation answers one request at a time, so holding it keeps the Tasks poll in flight
        // while the Chat tab takes over.
        synchronized(Workstation.running()) {
            compose.onNodeWithText("Tasks").performClick()
            compose.waitFor("Checking remote activity")
            compose.onNodeWithText("Chat").performClick()
        }
        compose.waitFor("Received \"after the poll\"")
        // The cancelled poll may be answered just after the chat; an error from it shows within this wait.
        Thread.sleep(1_000)
        assertTrue(compose.shows("Error: none"))
    }

    /** Opens the Tasks tab of a paired phone whose workstation answers from [dataFile]. */
    private fun openTasksWith(dataFile: String) {
        // pairPhone resets the workstation to its default data, so the chosen file must be loaded
        // after it.
        pairPhone()
        Workstation.running().reset(dataFile)
        app.launch()
        compose.onNodeWithText("Tasks").performClick()
    }

    @Test
    fun monitorWithoutTargetTakesNoUnassignedEvents() {
        openTasksWith("src/test/resources/blank-target-workstation-data.json")
        compose.waitFor("Shader compile")
        // The monitor's blank target matches no event, so it still waits.
        assertTrue(compose.shows("Waiting for the first matching"))
    }

    @Test
    fun emptySnapshotShowsNoTasks() {
        openTasksWith("src/test/resources/empty-workstation-data.json")
        compose.waitFor("No tasks to show")
    }

    @Test
    fun errorLineClearsOnTheNextGoodPoll() {
        pairPhone()
        // The workstation stops after pairing, so the first Tasks poll fails.
        Workstation.running().stop()
        app.launch()
        compose.onNodeWithText("Tasks").performClick()
        compose.waitFor("Error: Failed to connect")
        // Starts the workstation again; the next poll must both show tasks and drop the error
        // line, within 30 seconds.
        Workstation.running()
        compose.waitUntil(30_000) { compose.shows("Cinematic render") }
        assertFalse(compose.shows("Error:"))
    }

    @Test
    fun legacySchedulerContractParses() {
        val api = pairPhone()
        Workstation.running().reset("src/test/resources/legacy-workstation-data.json")
        val snapshot = runBlocking { api.scheduler() }
        // The legacy file's schedules and runs come back as exactly these data objects, with the
        // timestamp kept as text.
        assertEquals(listOf(RemoteSchedule("cache-nightly", "Nightly cache", true, "daily at 01:00", "cache-nightly")), snapshot.schedules)
        assertEquals(listOf(RemoteRun("cache-nightly", "failed", "2026-12-11T01:00:00Z", "Disk full.")), snapshot.runs)
        val monitor = snapshot.monitors.single()
        assertEquals(listOf("flip-sim", "FLIP simulation", "disabled", "simulation", "/obj/flip"),
            listOf(monitor.id, monitor.title, monitor.status, monitor.operationType, monitor.targetId))
        val event = snapshot.triggerEvents.single()
        assertEquals(listOf("e-1", "completed", "/obj/flip/sim", "/cache/flip.bgeo"), listOf(event.eventId, event.status, event.targetId, event.outputPath))
        // The event frame parses as a number, unlike the event's other fields.
        assertEquals(48, event.frame)
    }
}
