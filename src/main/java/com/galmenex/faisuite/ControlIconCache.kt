package com.galmenex.faisuite

import android.content.Context
import java.io.File

/**
 * Control icons on disk, one PNG per content hash.
 */
class ControlIconCache(context: Context) {
    private val directory = File(context.cacheDir, "control_icons")

    /**
     * Null when the icon was never stored or the path is not a regular file.
     */
    fun find(hash: String): File? = File(directory, "$hash.png").takeIf { it.isFile }

    fun put(hash: String, bytes: ByteArray) {
        directory.mkdirs()
        File(directory, "$hash.png").writeBytes(bytes)
    }

    /**
     * Deletes every cached icon whose hash is not in keep.
     */
    fun prune(keep: Set<String>) {
        // Does nothing when the directory does not exist yet.
        directory.listFiles()?.filter { it.nameWithoutExtension !in keep }?.forEach { it.delete() }
    }
}
