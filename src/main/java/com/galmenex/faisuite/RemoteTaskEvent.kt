/*
 * Immutable record of one remote task event; the frame fields may be null, while every other field
 * is a non-null string.
 */
package com.galmenex.faisuite

data class RemoteTaskEvent(
    val eventId: String,
    val occurredAtUtc: String,
    val eventType: String,
    val status: String,
    val triggerKey: String,
    val monitorId: String,
    val targetId: String,
    val frame: Int?,
    val frameStart: Int?,
    val frameEnd: Int?,
    val outputPath: String,
    val error: String
)
