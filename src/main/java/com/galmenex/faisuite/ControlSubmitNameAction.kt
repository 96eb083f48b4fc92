/*
 * Sends the name typed for a pending control, reloads the manifest, and then clears pending so the
 * form closes. The name is trimmed first. For add.empty the trimmed collection goes too, so "Foo "
 * with " Bar" sends {"name":"Foo","collection":"Bar"}.
 */
package com.galmenex.faisuite

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class ControlSubmitNameAction(private val control: RemoteControl, private val api: RemoteApi, private val entityName: MutableState<String>, private val collectionName: MutableState<String>, private val manifest: MutableState<RemoteControlManifest>, private val status: MutableState<String>, private val pending: MutableState<RemoteControl?>) {
    suspend operator fun invoke() {
        try {
            api.invokeControl(
                control,
                JSONObject().put("name", entityName.value.trim()).apply {
                    // Only the empty-add control also takes a target collection.
                    if (control.id == "add.empty") put("collection", collectionName.value.trim())
                },
            )
            manifest.value = api.controls()
            status.value = "${control.label} completed."
            // Pending is cleared only after both calls succeed. On failure the form stays open
            // with the error in the status, so the user can retry.
            pending.value = null
        } catch (e: Exception) {
            status.value = e.message ?: "Control failed."
        }
    }
}
