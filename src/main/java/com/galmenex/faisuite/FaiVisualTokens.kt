/*
 * Supplies the Compose colors: three accent colors picked by ProductProfile.id, where any id other
 * than the two named takes the red default, plus shared dark neutrals and status colors.
 */
package com.galmenex.faisuite

import androidx.compose.ui.graphics.Color

object FaiVisualTokens {
    /**
     * Picked once, when the object is first accessed, as a stored value rather than a getter.
     */
    val brand = when (ProductProfile.id) {
        "fai-blender" -> Color(0xFFE87D0D)
        "fai-unreal" -> Color(0xFFF0A23A)
        else -> Color(0xFFE55B62)
    }

    val primary = when (ProductProfile.id) {
        "fai-blender" -> Color(0xFF568BD0)
        "fai-unreal" -> Color(0xFFF0A23A)
        else -> Color(0xFFE55B62)
    }

    val primaryBright = when (ProductProfile.id) {
        "fai-blender" -> Color(0xFF77A9E5)
        "fai-unreal" -> Color(0xFFFFBC5C)
        else -> Color(0xFFFF656B)
    }

    val background = Color(0xFF2D2D2D)
    val surface = Color(0xFF303030)
    val surfaceVariant = Color(0xFF3F3F3F)
    val panel = Color(0xFF262626)
    val border = Color(0xFF4A4A4A)
    val console = Color(0xFF080808)
    val muted = Color(0xFFAAAAAA)
    val success = Color(0xFF8FD49A)
    val warning = Color(0xFFE0B96A)
    val error = Color(0xFFFF8888)
}
