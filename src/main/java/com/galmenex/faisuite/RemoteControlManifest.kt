/*
 * Pairs a product id and mode string with an ordered list of controls.
 */
package com.galmenex.faisuite

data class RemoteControlManifest(
    val productId:String,
    val mode:String,
    val controls:List<RemoteControl>
)
