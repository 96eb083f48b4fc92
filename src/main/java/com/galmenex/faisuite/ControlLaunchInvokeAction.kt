/*
 * Lets a click handler that cannot suspend start a ControlInvokeAction in the given coroutine
 * scope.
 */
package com.galmenex.faisuite

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ControlLaunchInvokeAction(private val scope: CoroutineScope, private val control: RemoteControl, private val api: RemoteApi, private val status: MutableState<String>, private val pending: MutableState<RemoteControl?>, private val entityName: MutableState<String>, private val manifest: MutableState<RemoteControlManifest>) {
    operator fun invoke() {
        // Each call builds a fresh action and returns at once, before the remote request ends.
        // Cancelling the scope cancels the request.
        scope.launch { ControlInvokeAction(control, api, status, pending, entityName, manifest)() }
    }
}
