package com.galmenex.faisuite

/**
 * Fraction is stored alongside current and total rather than computed from them.
 */
private data class FrameProgress(
    val current: Int,
    val total: Int,
    val fraction: Float,
)
