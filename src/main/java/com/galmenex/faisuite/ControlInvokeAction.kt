/*
 * Runs one remote control from a suspend call and reports progress through shared Compose state.
 * Controls that accept values are not sent yet: they are parked in pending with a cleared name so
 * a form can collect input. All others are sent with an empty JSON body, and then the manifest is
 * reloaded.
 */
package com.galmenex.faisuite

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class ControlInvokeAction(private val control: RemoteControl, private val api: RemoteApi, private val status: MutableState<String>, private val pending: MutableState<RemoteControl?>, private val entityName: MutableState<String>, private val manifest: MutableState<RemoteControlManifest>) {
    suspend operator fun invoke() {
        status.value = "Invoking ${control.label}…"
        try {
            if (control.acceptsValues) {
                pending.value = control
                entityName.value = ""
                status.value = "Enter the typed ${control.label} values."
            } else {
                api.invokeControl(control, JSONObject())
                // Reloading after the call lets the manifest, and the mode shown in the status,
                // reflect the control's effect.
                manifest.value = api.controls()
                status.value = "${control.label} completed · ${manifest.value.mode}"
            }
        } catch (e: Exception) {
            // A failure in either the invoke or the reload lands here, and the status shows its
            // message or a fallback.
            status.value = e.message ?: "Control failed."
        }
    }
}
