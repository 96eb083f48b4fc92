/*
 * Runs pairing and reports each stage through a shared status text. It pairs with the current
 * payload and device name, then starts a remote session and reads its history. It passes the
 * settings, history and any warning to onPaired. Only a pairing failure skips onPaired: a failed
 * session start becomes warning text, and a failed history read becomes an empty list.
 */
package com.galmenex.faisuite

import androidx.compose.runtime.MutableState
import kotlin.coroutines.cancellation.CancellationException

suspend fun pairAndStartChat(
    api: RemoteApi,
    onPaired: (ConnectionSettings, List<RemoteChatEvent>, String) -> Unit,
    status: MutableState<String>,
    pairingPayload: MutableState<String>,
    deviceName: MutableState<String>
) {
    setConnectionStatus(status, "Pairing…")
    try {
        val settings = api.pair(readPairingPayload(pairingPayload), readDeviceName(deviceName))
        setConnectionStatus(status, "Starting remote session…")
        // A failed session start is reported as a warning; pairing still succeeds.
        val warning = try {
            api.initializeChat()
            ""
        } catch (throwable: Exception) {
            // Cancellation is rethrown so the coroutine still stops instead of turning into a
            // warning.
            if (throwable is CancellationException) throw throwable
            throwable.message ?: "Remote session initialization failed."
        }
        val history = try {
            api.initializedChat()
        } catch (throwable: Exception) {
            if (throwable is CancellationException) throw throwable
            emptyList()
        }
        onPaired(settings, history, warning)
        // Clearing the status after success removes the last progress text.
        setConnectionStatus(status, "")
    } catch (throwable: Exception) {
        if (throwable is CancellationException) throw throwable
        setConnectionStatus(status, throwable.message ?: "Pairing failed.")
    }
}

internal fun setConnectionStatus(status: MutableState<String>, value: String) {
    status.value = value
}

internal fun readPairingPayload(pairingPayload: MutableState<String>): String = pairingPayload.value

internal fun readDeviceName(deviceName: MutableState<String>): String = deviceName.value
