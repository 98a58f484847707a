/*
 * Checks the text that WireGuardConfigBuilder produces from a key pair and a WireGuardConfigDto,
 * and how IranIpRouteExcluder rewrites AllowedIPs. Values are read back per key with the line
 * helper, so the tests depend on the "key = value" format. Invalid profiles and missing fields
 * must surface as IllegalStateException messages. The exclusion test rebuilds the IPv4 ranges to
 * prove they cover the address space minus the excluded blocks.
 */
package com.welbemex.domain

import com.welbemex.data.api.AmneziaWGConfigDto
import com.welbemex.data.api.WireGuardConfigDto
import com.welbemex.domain.vpn.IranIpRouteExcluder
import com.welbemex.domain.vpn.WireGuardConfigBuilder
import com.welbemex.vpn.WireGuardKeyPair
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class WireGuardConfigBuilderTest {
    private val keys = WireGuardKeyPair("cHJpdmF0ZQ==", "cHVibGlj")
    /**
     * A valid profile: Jmin 40 is at most Jmax 70 and H1–H4 are distinct. I2 is blank, so it must
     * be left out of the output.
     */
    private val profile = AmneziaWGConfigDto(4, 40, 70, 68, 149, 32, 16, 5, 6, 7, 8, i1 = "<b 0xf6ab>", i2 = " ")
    /**
     * The protocol has padding and mixed case, and persistentKeepalive is null so the default is
     * exercised.
     */
    private val wireGuard = WireGuardConfigDto(
        server = "vpn.example", serverPublicKey = "c2VydmVy", assignedIp = "10.66.0.2", dns = "10.66.0.1",
        endpoint = "vpn.example:51820", allowedIps = "0.0.0.0/0, ::/0", persistentKeepalive = null,
        protocol = " AmneziaWG ", amneziawg = profile, mtu = 1420,
    )
    /**
     * Loads the shipped asset, dropping # comments and blank lines, so the exclusion test runs
     * against the real block list.
     */
    private val excluder = IranIpRouteExcluder(
        File("src/main/assets/iran_ipv4.txt").readLines().map { it.substringBefore('#').trim() }.filter(String::isNotEmpty),
    )

    /**
     * Returns the value of the single "key = value" line; single makes the test fail if the key is
     * missing or repeated.
     */
    private fun line(text: String, key: String) = text.lines().map(String::trim).single { it.startsWith("$key = ") }.substringAfter(" = ")

    @Test
    fun amneziaLinesMtuAndDefaultsFollowTheServerResponse() {
        // The overrides take priority over the response's endpoint and MTU. The builder adds /32
        // to the assigned IP, and keepalive defaults to 25.
        val text = WireGuardConfigBuilder().build(keys, wireGuard, endpointOverride = "127.0.0.1:4000", mtuOverride = 1280)
        assertEquals("10.66.0.2/32", line(text, "Address"))
        assertEquals("127.0.0.1:4000", line(text, "Endpoint"))
        assertEquals("1280", line(text, "MTU"))
        assertEquals("25", line(text, "PersistentKeepalive"))
        assertEquals("5", line(text, "H1"))
        assertEquals("<b 0xf6ab>", line(text, "I1"))
        assertFalse(text.contains("I2 ="))

        // A blank endpoint override is ignored, and MTU 9000 is omitted rather than written. A
        // null protocol leaves out the Jc line.
        val blankOverride = WireGuardConfigBuilder().build(keys, wireGuard.copy(mtu = 9000, protocol = null), endpointOverride = " ")
        assertEquals("vpn.example:51820", line(blankOverride, "Endpoint"))
        assertFalse(blankOverride.contains("MTU") || blankOverride.contains("Jc"))
    }

    @Test
    fun badProfilesAndMissingFieldsAreRefused() {
        fun refused(dto: WireGuardConfigDto) = assertThrows(IllegalStateException::class.java) { WireGuardConfigBuilder().build(keys, dto) }.message
        // The builder refuses H4 = 5 because it repeats H1, Jmax 10 because it is below Jmin 40,
        // and a negative S2. The protocol name appears lowercased in the refusal message.
        assertEquals("Invalid AmneziaWG message headers.", refused(wireGuard.copy(amneziawg = profile.copy(h4 = 5))))
        assertEquals("Invalid AmneziaWG junk packet profile.", refused(wireGuard.copy(amneziawg = profile.copy(jmax = 10))))
        assertEquals("Invalid AmneziaWG packet padding profile.", refused(wireGuard.copy(amneziawg = profile.copy(s2 = -1))))
        assertEquals("Unsupported VPN protocol: openvpn.", refused(wireGuard.copy(protocol = "OpenVPN")))
        assertEquals("Invalid VPN response: missing dns.", refused(wireGuard.copy(dns = " ")))
        // A builder made without an excluder cannot honour excludeIranIps, so it throws instead of
        // returning a config.
        assertEquals("Iran IPv4 route exclusion is unavailable.", assertThrows(IllegalStateException::class.java) {
            WireGuardConfigBuilder().build(keys, wireGuard, excludeIranIps = true)
        }.message)
    }

    @Test
    fun iranExclusionCoversEverythingElseExactlyAndKeepsIpv6() {
        val allowed = line(WireGuardConfigBuilder(excluder).build(keys, wireGuard, excludeIranIps = true), "AllowedIPs").split(", ")
        assertTrue("::/0" in allowed)
        val blocks = allowed.filter { ':' !in it }.map { cidr ->
            val start = cidr.substringBefore('/').split('.').fold(0L) { acc, octet -> acc * 256 + octet.toLong() }
            start until start + (1L shl (32 - cidr.substringAfter('/').toInt()))
        }
        // Sorted, disjoint, and adding up to all IPv4 addresses less Iran's blocks.
        assertTrue(blocks.zipWithNext().all { (a, b) -> a.last < b.first })
        // Each listed prefix length n adds 2^(32−n) addresses to the excluded total.
        val iran = listOf(14, 12, 12, 15, 16, 14, 15, 15, 17, 14, 15).sumOf { 1L shl (32 - it) }
        assertEquals((1L shl 32) - iran, blocks.sumOf { it.last - it.first + 1 })
        // This address must fall in an excluded block, so no allowed range may contain it.
        assertFalse(blocks.any { 0x02B00000L in it })

        // Blocks outside the list pass through unchanged, IPv6 is untouched, and the separator is
        // normalised to a comma and a space.
        assertEquals("10.0.0.0/8, fd00::/8", excluder.excludeFrom("10.0.0.0/8,fd00::/8"))
        // A /11 splits into two /12 halves. Only the lower half survives, so the upper half is in
        // the exclusion list.
        assertEquals("2.160.0.0/12", excluder.excludeFrom("2.160.0.0/11"))
    }
}
