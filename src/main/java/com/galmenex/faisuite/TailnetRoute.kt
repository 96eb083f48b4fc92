/*
 * Checks route strings against Tailscale's IPv4 and IPv6 ranges and builds an InetAddress that
 * carries an expected host name with the route's own bytes. Both normalizers return an empty
 * string when they reject a route, and literalTailnetAddress tries IPv4 first, then IPv6.
 */
package com.galmenex.faisuite

import java.net.InetAddress
import java.net.UnknownHostException

fun normalizeTailscaleRouteV4(value: String?): String {
    val parts = value?.trim().orEmpty().split('.')
    if (parts.size != 4) return ""
    val octets = parts.mapNotNull { part ->
        part.toIntOrNull()?.takeIf { it in 0..255 } ?: return@mapNotNull null
    }
    // Tailscale hands out IPv4 addresses from 100.64.0.0/10
    if (octets.size != 4 || octets[0] != 100 || octets[1] !in 64..127) return ""
    return octets.joinToString(".")
}

fun normalizeTailscaleRouteV6(value: String?): String {
    val raw = value?.trim().orEmpty()
    if (raw.isBlank()) return ""
    // Only an IPv6 literal: a host name would be looked up again, with another answer, when the route is used.
    if (':' !in raw) return ""
    return try {
        val address = InetAddress.getByName(raw).address
        // Tailscale's IPv6 prefix is fd7a:115c::/32
        val isTailscaleRange = address.size == 16 &&
            address[0] == 0xFD.toByte() &&
            address[1] == 0x7A.toByte() &&
            address[2] == 0x11.toByte() &&
            address[3] == 0x5C.toByte()
        // Returns the trimmed text unchanged, not a canonical form of the address.
        if (isTailscaleRange) raw else ""
    } catch (e: Exception) {
        ""
    }
}

@Throws(UnknownHostException::class)
fun literalTailnetAddress(expectedHost: String, routeAddress: String): InetAddress {
    val v4 = normalizeTailscaleRouteV4(routeAddress)
    if (v4.isNotBlank()) {
        // Every octet is 0..255, so toByte wraps high values into signed bytes, and 200 becomes
        // -56.
        val bytes = v4.split('.').map { it.toInt().toByte() }.toByteArray()
        return InetAddress.getByAddress(expectedHost, bytes)
    }
    val v6 = normalizeTailscaleRouteV6(routeAddress)
    // A rejected route throws IllegalArgumentException rather than UnknownHostException.
    require(v6.isNotBlank()) { "Invalid Tailnet route." }
    return InetAddress.getByAddress(expectedHost, InetAddress.getByName(v6).address)
}
