/*
 * Value-equal record of one notification, with its lifecycle and creation time as strings.
 */
package com.galmenex.faisuite

data class RemoteNotification(val id: String, val title: String, val body: String, val lifecycle: String, val createdAtUtc: String)
