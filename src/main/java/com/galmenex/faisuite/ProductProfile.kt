/*
 * Fixed product identity values; storageNamespace derives from id, giving "fai_unreal".
 */
package com.galmenex.faisuite

object ProductProfile {
    val id: String = "fai-unreal"
    val name: String = "fAI Remote for Unreal"
    val tagline: String = "UNREAL ENGINE COMPANION"
    val profile: String = "remote"
    val controlEnabled: Boolean = false
    val storageNamespace: String = id.replace("-", "_")
}
