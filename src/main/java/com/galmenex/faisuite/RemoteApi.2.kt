package com.galmenex.faisuite

import java.io.ByteArrayOutputStream
import java.util.zip.CRC32
import java.util.zip.DataFormatException
import java.util.zip.Inflater
import org.json.JSONObject

// Strict PNG check: chunk layout, CRCs, header limits, and that the image data inflates to exactly the expected scanline size.
fun validPng(bytes: ByteArray): Boolean {
    // Under 57 bytes cannot hold signature, IHDR, one IDAT and IEND.
    if (bytes.size < 57 || bytes.size > 262144 || !bytes.copyOfRange(0, 8).contentEquals(byteArrayOf(
            0x89.toByte(),
            0x50,
            0x4e,
            0x47,
            0x0d,
            0x0a,
            0x1a,
            0x0a
        ))) return false
    var offset = 8; val output = ByteArrayOutputStream(); var ihdr = false; var idat = false; var iend = false; var plte = false; var afterIdat = false
    var width = 0L; var height = 0L; var depth = -1; var colour = -1
    while (offset < bytes.size) {
        if (bytes.size - offset < 12) return false
        // Length is checked against the bytes left after the 12 bytes of length, type and CRC, so
        // reads below stay in range.
        val length = pngUInt(bytes, offset); if (length > 262144L || length > bytes.size - offset - 12) return false
        val count = length.toInt(); val typeStart = offset + 4; val dataStart = offset + 8
        val typeBytes = bytes.copyOfRange(typeStart, dataStart)
        if (typeBytes.any { it.toInt() and 0xff !in 65..90 && it.toInt() and 0xff !in 97..122 }) return false
        // The CRC covers the type and data but not the length field.
        val crc = CRC32(); crc.update(bytes, typeStart, count + 4)
        if (crc.value != pngUInt(bytes, dataStart + count)) return false
        val type = String(typeBytes, Charsets.US_ASCII)
        if (!ihdr && type != "IHDR") return false
        when (type) {
            "IHDR" -> {
                if (ihdr || count != 13 || offset != 8) return false
                width = pngUInt(bytes, dataStart); height = pngUInt(bytes, dataStart + 4)
                depth = bytes[dataStart + 8].toInt() and 0xff; colour = bytes[dataStart + 9].toInt() and 0xff
                val valid = when (colour) {
                    0 -> depth in setOf(1,2,4,8,16)
                    2, 6 -> depth in setOf(8,16)
                    3 -> depth in setOf(1,2,4,8)
                    4 -> depth in setOf(8,16)
                    else -> false
                }
                // Compression, filter and interlace bytes must all be zero, so interlaced images
                // fail.
                if (width !in 1..4096L || height !in 1..4096L || !valid || bytes[dataStart + 10].toInt() != 0 || bytes[dataStart + 11].toInt() != 0 || bytes[dataStart + 12].toInt() and 255 != 0) return false
                ihdr = true
            }
            "PLTE" -> {
                // PLTE holds 1 to 256 RGB entries, must precede IDAT, and is refused for greyscale
                // types.
                if (!ihdr || plte || idat || count !in 3..768 || count % 3 != 0 || colour in setOf(0, 4)) return false
                plte = true
            }
            "IDAT" -> {
                // Concatenated IDAT data is capped at 262144 bytes before inflating.
                if (!ihdr || iend || afterIdat || count == 0 || output.size() + count > 262144) return false
                output.write(bytes, dataStart, count); idat = true
            }
            "IEND" -> {
                // IEND must end the buffer exactly; indexed colour (3) needs a palette first.
                if (!ihdr || !idat || iend || count != 0 || (colour == 3 && !plte) || offset + 12 != bytes.size) return false
                iend = true
            }
            // Unknown chunks must be ancillary (lowercase first letter); IDAT chunks must be contiguous.
            else -> { if (idat) afterIdat = true; if (type[0].toInt() and 255 in 65..90) return false }
        }
        offset += 12 + count; if (iend) break
    }
    if (!ihdr || !idat || !iend || offset != bytes.size) return false
    val channels = when (colour) { 0 -> 1; 2 -> 3; 3 -> 1; 4 -> 2; 6 -> 4; else -> return false }
    // Scanline bytes round bit counts up to whole bytes; each row adds one filter byte. Example:
    // width 10, colour 2, depth 8 gives line 30 and 31 bytes per row.
    val line = (width * channels * depth + 7) / 8; val expected = (line + 1) * height
    if (expected !in 1L..2097152L) return false
    val inflater = Inflater(); return try {
        inflater.setInput(output.toByteArray()); val scan = ByteArray(expected.toInt() + 1); var seen = 0
        // The buffer is one byte larger than expected so surplus inflated data shows up as seen
        // exceeding expected instead of being silently truncated.
        while (!inflater.finished() && seen < scan.size) { val count = inflater.inflate(scan, seen, scan.size - seen); if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) return false; if (count == 0 && !inflater.finished()) return false; seen += count }
        // Every row must start with a filter type byte from 0 to 4.
        seen == expected.toInt() && inflater.finished() && inflater.remaining == 0 && (0 until height.toInt()).all { scan[it * (line.toInt() + 1)].toInt() and 255 <= 4 }
    } catch (_: DataFormatException) { false } finally { inflater.end() }
}

// Reads a big-endian unsigned 32-bit value.
private fun pngUInt(bytes: ByteArray, offset: Int): Long =
    ((bytes[offset].toLong() and 255) shl 24) or
    ((bytes[offset + 1].toLong() and 255) shl 16) or
    ((bytes[offset + 2].toLong() and 255) shl 8) or
    (bytes[offset + 3].toLong() and 255)

/**
 * Returns null for an absent or JSON null key rather than optInt's default.
 */
internal fun JSONObject.optIntOrNull(key: String) =
    if (has(key) && !isNull(key)) optInt(key) else null
internal fun JSONObject.optDoubleOrNull(key: String) =
    if (has(key) && !isNull(key)) optDouble(key) else null
