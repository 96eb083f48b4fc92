/*
 * Turns a pair-button click into a background pairing run. invoke only forwards its captured
 * scope, API and states to launchPairing, which starts pairAndStartChat in a coroutine.
 */
package com.galmenex.faisuite

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class PairClickAction(
    val scope: CoroutineScope,
    val api: RemoteApi,
    val status: MutableState<String>,
    val pairingPayload: MutableState<String>,
    val deviceName: MutableState<String>,
    val connectionState: MutableState<ConnectionSettings?>,
    val chatState: MutableState<List<RemoteChatEvent>>
) : Function0<Unit> {
    override fun invoke() {
        launchPairing(scope, api, status, pairingPayload, deviceName, connectionState, chatState)
    }
}

/**
 * Pairs in the given scope and hands the paired settings and first chat to the state holders.
 */
internal fun launchPairing(
    scope: CoroutineScope,
    api: RemoteApi,
    status: MutableState<String>,
    pairingPayload: MutableState<String>,
    deviceName: MutableState<String>,
    connectionState: MutableState<ConnectionSettings?>,
    chatState: MutableState<List<RemoteChatEvent>>,
) {
    // invoke returns at once, while the coroutine runs in scope and is cancelled with it.
    scope.launch {
        // connectionState and chatState change only after pairing succeeds, and progress or errors
        // appear through status.
        pairAndStartChat(api, { settings, history, _ -> connectionState.value = settings; chatState.value = history }, status, pairingPayload, deviceName)
    }
}
