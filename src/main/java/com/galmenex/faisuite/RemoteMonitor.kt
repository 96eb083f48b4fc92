/*
 * Value-equal record of one monitor; progress is nullable, alongside a determinate flag.
 */
package com.galmenex.faisuite

data class RemoteMonitor(val id: String, val title: String, val status: String, val operationType: String, val targetId: String, val determinate: Boolean, val progress: Double?, val outputPath: String, val updatedAtUtc: String)
