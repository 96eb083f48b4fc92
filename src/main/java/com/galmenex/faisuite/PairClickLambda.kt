package com.galmenex.faisuite

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the pairing inputs and the state to update so the click handler runs the pairing launch
 * with them.
 */
class PairClickLambda(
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
