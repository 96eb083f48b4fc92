/*
 * Robolectric tests of background Scheduler alerts: starting and stopping monitoring from
 * Settings, the notification permission flow, and SchedulerNotificationService run on its own. The
 * UI tests launch paired, open Settings and answer the POST_NOTIFICATIONS request by hand through
 * the activity shadow. The service tests build the service directly against a paired workstation.
 * Results are read from ConnectionStore's monitoring flag, the services the application started or
 * stopped, and the notifications that were posted.
 */
package com.galmenex.faisuite

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Notification
import android.app.NotificationManager
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AlertsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @get:Rule
    val app = AppLauncher()

    /**
     * Asserts that the app asked for exactly POST_NOTIFICATIONS, then plays back the user's
     * answer. On a grant, the permission is given in the shadow before the callback runs, so any
     * check the callback makes sees it.
     */
    private fun answerNotificationRequest(scenario: ActivityScenario<MainActivity>, result: Int) = scenario.onActivity { activity ->
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(POST_NOTIFICATIONS), request.requestedPermissions.toList())
        if (result == PERMISSION_GRANTED) shadowOf(activity.application).grantPermissions(POST_NOTIFICATIONS)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
        // The callback writes state outside any frame. Compose's own apply of such writes is posted to a
        // main looper that Robolectric clears between tests, where it can be lost, so apply them here.
        Snapshot.sendApplyNotifications()
    }

    /**
     * Pairs first and waits for the chat to load before Settings is tapped.
     */
    private fun openSettings(): ActivityScenario<MainActivity> = app.launchPaired().also {
        compose.waitFor("Remote session ready")
        compose.onNodeWithText("Settings").performClick()
    }

    /**
     * Polls the condition for up to 20 seconds, idling the main looper between tries so that work
     * the service posted can run. It throws IllegalStateException on timeout.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Condition not met in 20 s" }
            shadowOf(android.os.Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    @Test
    fun startMonitoringAfterTheGrantThenStopIt() {
        val scenario = openSettings()
        compose.onNodeWithText("Start monitoring").performClick()
        answerNotificationRequest(scenario, PERMISSION_GRANTED)
        compose.waitFor("Stop monitoring")
        assertTrue(ConnectionStore(appContext).monitoringEnabled())
        val application = shadowOf(appContext as android.app.Application)
        // nextStartedService takes the start out of the shadow's queue, so each start is checked
        // once.
        assertEquals(SchedulerNotificationService::class.java.name, application.nextStartedService.component?.className)
        compose.onNodeWithText("Stop monitoring").performClick()
        compose.waitFor("Start monitoring")
        assertFalse(ConnectionStore(appContext).monitoringEnabled())
        assertEquals(SchedulerNotificationService::class.java.name, application.nextStoppedService.component?.className)
    }

    @Test
    fun refusedNotificationsLeaveMonitoringOff() {
        val scenario = openSettings()
        compose.onNodeWithText("Start monitoring").performClick()
        answerNotificationRequest(scenario, PERMISSION_DENIED)
        // The refusal message is awaited only after Settings is closed.
        compose.onNodeWithText("Close").performClick()
        compose.waitFor("Error: Android notifications are required for background Scheduler alerts.")
        assertFalse(ConnectionStore(appContext).monitoringEnabled())
        assertTrue(shadowOf(appContext as android.app.Application).nextStartedService == null)
    }

    @Test
    fun serviceShowsAndAcknowledgesEachAlert() {
        val api = pairPhone()
        ConnectionStore(appContext).setMonitoringEnabled(true)
        // startCommand(0, 1) delivers onStartCommand with no flags and start id 1.
        val controller = Robolectric.buildService(SchedulerNotificationService::class.java).create().startCommand(0, 1)
        try {
            val foreground = shadowOf(controller.get()).lastForegroundNotification
            assertEquals("fAI Remote for Unreal monitoring", foreground.extras.getString(Notification.EXTRA_TITLE))
            // An empty notification list on the workstation shows that the service fetched and
            // acknowledged every alert.
            waitFor { runBlocking { api.notifications() }.isEmpty() }
            val shown = shadowOf(appContext.getSystemService(NotificationManager::class.java)).allNotifications
                .map { it.extras.getString(Notification.EXTRA_TITLE) }
            assertTrue(shown.toString(), "Lighting build completed" in shown)
            // While monitoring is on and the phone is paired, the service keeps running.
            assertFalse(controller.get().let { shadowOf(it).isStoppedBySelf })
        } finally {
            controller.destroy()
        }
    }

    @Test
    fun serviceStopsItselfWhenMonitoringIsOffOrThePhoneUnpaired() {
        pairPhone()
        val store = ConnectionStore(appContext)
        // Two cases in turn: monitoring switched off while paired, then pairing cleared with
        // monitoring switched back on, since clear wiped the flag too.
        for (prepare in listOf({ store.setMonitoringEnabled(false) }, { store.clear(); store.setMonitoringEnabled(true) })) {
            prepare()
            val controller = Robolectric.buildService(SchedulerNotificationService::class.java).create().startCommand(0, 1)
            waitFor { shadowOf(controller.get()).isStoppedBySelf }
            controller.destroy()
        }
    }
}
