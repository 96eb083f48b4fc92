package com.galmenex.faisuite

import android.content.Context
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import stubs.Workstation

/**
 * Robolectric's application, shared by every store the tests open.
 */
val appContext: Context get() = ApplicationProvider.getApplicationContext()

/** The workstation stand-in, with its chat, alerts and controls as its data file gives them. */
fun freshWorkstation(): Workstation = Workstation.running().apply { reset() }

/** Pairs this phone the way the pairing screen does. */
fun pairPhone(): RemoteApi = RemoteApi(ConnectionStore(appContext)).also { api ->
    runBlocking { api.pair(freshWorkstation().pairingLink, "Test phone") }
}

/** Starts the app as the launcher does, and closes what it started after the test. */
class AppLauncher : ExternalResource() {
    private val started = mutableListOf<ActivityScenario<MainActivity>>()

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { started += it }

    /**
     * Pairs before launching, so the activity reads the stored pairing when it starts.
     */
    fun launchPaired(): ActivityScenario<MainActivity> = pairPhone().let { launch() }

    /**
     * Closes every scenario this test launched, so no activity leaks into the next test.
     */
    override fun after() = started.forEach { it.close() }
}

/**
 * Substring match, so a test can check only the start of a longer message.
 */
fun ComposeTestRule.shows(text: String) = onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

/**
 * Throws if the text has not appeared within 20 s.
 */
fun ComposeTestRule.waitFor(text: String) = waitUntil(20_000) { shows(text) }
