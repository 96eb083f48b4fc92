package com.galmenex.faisuite

import android.content.Context
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import stubs.Workstation

val appContext: Context get() = ApplicationProvider.getApplicationContext()

/** The workstation stand-in, with its chat, alerts and controls as its data file gives them. */
fun freshWorkstation(): Workstation = Workstation.running().apply { reset() }

/** Pairs this phone the way the pairing screen does. */
fun pairPhone(): RemoteApi = RemoteApi(ConnectionStore(appContext)).also { api ->
    runBlocking { api.pair(freshWorkstation().pairingLink, "Test phone") }
}

/** A paired phone's app, started as the launcher starts it. */
fun launchPaired(): ActivityScenario<MainActivity> {
    pairPhone()
    return ActivityScenario.launch(MainActivity::class.java)
}

fun ComposeTestRule.shows(text: String) = onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

fun ComposeTestRule.waitFor(text: String) = waitUntil(20_000) { shows(text) }
