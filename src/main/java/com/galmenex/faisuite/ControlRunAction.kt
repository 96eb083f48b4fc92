/*
 * Follows the same branch as ControlInvokeAction but sets no progress message first. Value-taking
 * controls are parked in pending for a form, and the rest are invoked and the manifest reloaded.
 */
package com.galmenex.faisuite

import androidx.compose.runtime.MutableState

internal class ControlRunAction(private val control: RemoteControl, private val api: RemoteApi, private val manifest: MutableState<RemoteControlManifest>, private val status: MutableState<String>, private val pending: MutableState<RemoteControl?>, private val entityName: MutableState<String>) {
    suspend operator fun invoke() {
        try {
            if (control.acceptsValues) {
                pending.value = control
                entityName.value = ""
                status.value = "Enter the typed ${control.label} values."
            } else {
                // Passes no body argument, unlike the invoke action's empty JSONObject, and the
                // final status has no mode suffix.
                api.invokeControl(control)
                manifest.value = api.controls()
                status.value = "${control.label} completed."
            }
        } catch (e: Exception) {
            // If invoking fails, pending and the manifest keep their earlier values.
            status.value = e.message ?: "Control failed."
        }
    }
}
