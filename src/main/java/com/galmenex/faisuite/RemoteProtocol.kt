/*
 * Normalises product ids and decides whether a remote side uses the current scheduler contract.
 */
package com.galmenex.faisuite

object RemoteProtocol {
    const val legacyProductId = "fai-houdini"
    /**
     * Trims the value; null or blank input falls back to the legacy id, so "  " gives fai-houdini.
     */
    fun productId(value: String?): String = value?.trim()?.takeIf { it.isNotEmpty() } ?: legacyProductId
    /**
     * Needs version 2 or above and fai-blender or fai-unreal; null product normalises to
     * fai-houdini, so false.
     */
    fun usesCurrentSchedulerContract(protocolVersion: Int, productId: String?): Boolean = protocolVersion >= 2 && productId(productId) in setOf("fai-blender", "fai-unreal")
}
