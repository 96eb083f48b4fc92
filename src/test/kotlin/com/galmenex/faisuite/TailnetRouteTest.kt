/*
 * Runs on the plain JVM. It checks the route normalizers at the edges of the accepted IPv4 block
 * (100.64 and 100.127 kept, 100.63 and 100.128 refused), with trimming, malformed input and null,
 * where every refusal gives an empty string.
 */
package com.galmenex.faisuite

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

// The routes a pairing link may carry: only addresses inside Tailscale's ranges are kept.
class TailnetRouteTest {
    @Test
    fun onlyTailscaleAddressesAreKept() {
        assertEquals("100.64.0.7", normalizeTailscaleRouteV4(" 100.64.0.7 "))
        assertEquals("100.127.255.1", normalizeTailscaleRouteV4("100.127.255.1"))
        for (refused in listOf("100.128.0.1", "100.63.0.1", "10.0.0.1", "100.64.0", "100.64.0.256", "", null)) {
            // The input's text is the assertion message, so a failure names its case.
            assertEquals(refused.toString(), "", normalizeTailscaleRouteV4(refused))
        }
        assertEquals("fd7a:115c:a1e0::1", normalizeTailscaleRouteV6("fd7a:115c:a1e0::1"))
        for (refused in listOf("fd7a:115d::1", "::1", "100.64.0.7", "route6.tailnet.ts.net", "", null)) {
            assertEquals(refused.toString(), "", normalizeTailscaleRouteV6(refused))
        }
    }

    @Test
    fun literalAddressKeepsTheExpectedHost() {
        val address = literalTailnetAddress("workstation.tailnet.ts.net", "100.100.1.2")
        // The built address keeps the given host name alongside the literal bytes: four for IPv4
        // and sixteen for IPv6.
        assertEquals("workstation.tailnet.ts.net", address.hostName)
        assertArrayEquals(byteArrayOf(100, 100, 1, 2), address.address)
        assertEquals(16, literalTailnetAddress("workstation.tailnet.ts.net", "fd7a:115c::2").address.size)
    }
}
