/*
 * Value-equal record of one run, linked to its schedule by scheduleId.
 */
package com.galmenex.faisuite

data class RemoteRun(val scheduleId: String, val status: String, val runAtUtc: String, val detail: String)
