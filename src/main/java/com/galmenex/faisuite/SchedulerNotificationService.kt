/*
 * Foreground service that polls a remote API every 30 seconds, posts each returned notification as
 * a high-importance alert, then acknowledges it. onStartCommand creates both channels, enters the
 * foreground and starts the poll loop unless one is running. onDestroy cancels the shared scope,
 * which ends the loop. The loop stops the service once monitoring is disabled or the stored
 * connection is unpaired.
 */
package com.galmenex.faisuite

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class SchedulerNotificationService : Service() {
    /**
     * SupervisorJob keeps one failed child from cancelling the scope, and the IO dispatcher suits
     * the loop's network calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var pollJob: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        createChannels()
        startForeground(SERVICE_NOTIFICATION_ID, serviceNotification())
        // Repeated start commands reuse a live job, so only one loop runs; a finished or missing
        // job is replaced.
        pollJob = if (pollJob?.isActive == true) pollJob else scope.launch { pollLoop() }
        return START_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private suspend fun pollLoop() {
        val store = ConnectionStore(this)
        val api = RemoteApi(store)
        while (scope.isActive) {
            try {
                // Checked every round, so the service stops within one poll interval of monitoring
                // being turned off or unpairing.
                if (!store.monitoringEnabled() || !store.read().paired) {
                    stopSelf()
                    return
                }
                for (alert in api.notifications()) {
                    showAlert(alert)
                    // If acknowledging throws, the rest of this batch waits for the next round.
                    api.acknowledgeNotification(alert.id)
                }
            } catch (e: CancellationException) {
                // Rethrown so cancelling the scope ends the loop instead of counting as a failed
                // round.
                throw e
            } catch (_: Exception) {
                // Keep polling after a failed round.
            }
            delay(POLL_INTERVAL_MS)
        }
    }

    private fun createChannels() {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(NotificationChannel(
            SERVICE_CHANNEL,
            "${ProductProfile.name} monitoring",
            NotificationManager.IMPORTANCE_LOW
        ))
        manager.createNotificationChannel(NotificationChannel(
            ALERT_CHANNEL,
            "${ProductProfile.name} Scheduler alerts",
            NotificationManager.IMPORTANCE_HIGH
        ))
    }

    private fun serviceNotification(): Notification = Notification.Builder(this, SERVICE_CHANNEL)
        .setSmallIcon(android.R.drawable.ic_popup_sync)
        .setContentTitle("${ProductProfile.name} monitoring")
        .setContentText("Watching Scheduler events from your paired workstation.")
        .setOngoing(true)
        .build()

    private fun showAlert(delivery: RemoteNotification) {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // The id is the hash of the delivery id, so a repeated delivery replaces its earlier
        // alert.
        manager.notify(delivery.id.hashCode(), Notification.Builder(this, ALERT_CHANNEL)
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentTitle(delivery.title)
            .setContentText(delivery.body)
            .setStyle(Notification.BigTextStyle().bigText(delivery.body))
            .setAutoCancel(true)
            .build())
    }

    companion object {
        private const val SERVICE_CHANNEL = "fai_remote_monitor"
        private const val ALERT_CHANNEL = "fai_scheduler_alerts"
        private const val SERVICE_NOTIFICATION_ID = 1101
        private const val POLL_INTERVAL_MS = 30_000L
    }
}
