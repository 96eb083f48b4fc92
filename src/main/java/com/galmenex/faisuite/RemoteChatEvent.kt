/*
 * Holds one chat message: its role, content text and timestamp, all strings.
 */
package com.galmenex.faisuite

data class RemoteChatEvent(
    val role:String,
    val content:String,
    val timestamp:String
)
