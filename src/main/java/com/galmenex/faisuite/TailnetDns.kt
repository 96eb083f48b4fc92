package com.galmenex.faisuite

import android.net.Network
import java.net.InetAddress
import okhttp3.Dns

internal class TailnetDns(
    private val expectedHost: String,
    private val routeAddress: String,
    private val network: Network?
) : Dns {
    override fun lookup(hostname: String): List<InetAddress> {
        // The expected host resolves to the fixed route address when one is set.
        if (routeAddress.isNotBlank() && hostname.equals(expectedHost, ignoreCase = true)) {
            return listOf(literalTailnetAddress(expectedHost, routeAddress))
        }
        // Prefer the bound network's resolver; without one, use the system resolver.
        return network?.getAllByName(hostname)?.toList() ?: Dns.SYSTEM.lookup(hostname)
    }
}
