/*
 * Sends a user message while showing optimistic updates: the text and a progress placeholder
 * appear at once, the placeholder is swapped after the send, and the server's chat then replaces
 * the list.
 */
package com.galmenex.faisuite

import androidx.compose.runtime.MutableState
import java.time.Instant

internal suspend fun sendChatMessage(
    text: String,
    api: RemoteApi,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    messages: MutableState<List<RemoteChatEvent>>,
    chatClearedAt: MutableState<Instant?>,
    model: MutableState<String>,
) {
    loading.value = true
    error.value = ""
    val now = Instant.now().toString()
    messages.value = messages.value +
        RemoteChatEvent(role = "user", content = text, timestamp = now) +
        RemoteChatEvent(role = "progress", content = "[Processing: Sending request to Main]", timestamp = now)
    try {
        api.send(text)
        // The first placeholder is the last entry, so dropLast(1) swaps exactly it.
        messages.value = messages.value.dropLast(1) +
            RemoteChatEvent(
                role = "progress",
                content = "[Processing: Refreshing agent response]",
                timestamp = Instant.now().toString(),
            )
        messages.value = visibleChatEvents(api.chat(), chatClearedAt.value)
        model.value = api.currentModel
    } catch (e: Exception) {
        // On failure the user's own message stays visible while every progress placeholder is
        // dropped.
        messages.value = messages.value.filter { it.role != "progress" }
        error.value = e.message ?: "Could not send message."
    } finally {
        loading.value = false
    }
}
