/*
 * Describes one control entry with string metadata and two flags; only iconPath and iconHash may
 * be null.
 */
package com.galmenex.faisuite

data class RemoteControl(
    val id:String,
    val label:String,
    val category:String,
    val subcategory:String,
    val iconToken:String,
    val revision:String,
    val enabled:Boolean,
    val acceptsValues:Boolean,
    val iconPath:String?,
    val iconHash:String?
)
