/*
 * Starts a new remote chat session, writing progress, any error and the fresh event list into
 * Compose state owned by the caller.
 */
package com.galmenex.faisuite

import androidx.compose.runtime.MutableState
import java.time.Instant

internal suspend fun resetChatSession(
    api: RemoteApi,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    messages: MutableState<List<RemoteChatEvent>>,
    chatClearedAt: MutableState<Instant?>,
    model: MutableState<String>,
) {
    loading.value = true
    error.value = ""
    messages.value = emptyList()
    // Null here means the next send passes no clear time to visibleChatEvents.
    chatClearedAt.value = null
    try {
        messages.value = api.resetChat()
        model.value = api.currentModel
    } catch (e: Exception) {
        error.value = e.message ?: "Could not start a new session."
    } finally {
        loading.value = false
    }
}
