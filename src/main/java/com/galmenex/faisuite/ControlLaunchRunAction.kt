/*
 * Lets a click handler that cannot suspend start a ControlRunAction in the given scope.
 */
package com.galmenex.faisuite

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ControlLaunchRunAction(private val scope: CoroutineScope, private val control: RemoteControl, private val api: RemoteApi, private val manifest: MutableState<RemoteControlManifest>, private val status: MutableState<String>, private val pending: MutableState<RemoteControl?>, private val entityName: MutableState<String>) {
    operator fun invoke() {
        // Each call builds a new action and returns without waiting. The parameter order differs
        // from the invoke launcher: manifest comes before status.
        scope.launch { ControlRunAction(control, api, manifest, status, pending, entityName)() }
    }
}
