/*
 * Wraps the monitoring switch callback as a one-argument function. Each new enabled value is
 * passed to setMonitoring together with the captured context, permission launcher, store and
 * state.
 */
package com.galmenex.faisuite

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

class MonitoringToggle(
    private val context: Context,
    private val notificationPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val store: ConnectionStore,
    private val monitoringEnabled: MutableState<Boolean>
) : Function1<Boolean, Unit> {
    override fun invoke(enabled: Boolean) {
        setMonitoring(context, notificationPermission, store, monitoringEnabled, enabled)
    }
}
