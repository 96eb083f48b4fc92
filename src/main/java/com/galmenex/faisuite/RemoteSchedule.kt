/*
 * Value-equal schedule record; nextDueAtUtc is nullable, unlike the other fields.
 */
package com.galmenex.faisuite

data class RemoteSchedule(val id: String, val title: String, val enabled: Boolean, val cadence: String, val nextDueAtUtc: String?)
