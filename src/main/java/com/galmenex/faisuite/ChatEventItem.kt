/*
 * Shows the chat event at index i as a progress line, a user message, or, for any other role, an
 * agent message.
 */
package com.galmenex.faisuite

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
fun ChatEventItem(items: List<RemoteChatEvent>, scope: LazyItemScope, i: Int) {
    // The index i must lie within items, or the list lookup throws.
    val event = items[i]
    when (event.role) {
        "progress" -> ProgressMessage(event.content, event.timestamp)
        "user" -> ChatMessage("User", event.content, event.timestamp, true)
        else -> ChatMessage("Agent", event.content, event.timestamp, false)
    }
}
