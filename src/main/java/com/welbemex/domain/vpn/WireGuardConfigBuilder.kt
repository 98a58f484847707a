/*
 * Turns a server-supplied WireGuard profile and the device key pair into an INI-style tunnel
 * config with one [Interface] and one [Peer] section. build reads each mandatory field through
 * required, then splices in the optional MTU, excluded-application and AmneziaWG lines made by the
 * private helpers. A missing field, an unsupported protocol or an invalid AmneziaWG profile throws
 * IllegalStateException instead of returning text.
 */
package com.welbemex.domain.vpn

import com.welbemex.data.api.WireGuardConfigDto
import com.welbemex.vpn.WireGuardKeyPair

/**
 * The excluder may be null; build then fails only when excludeIranIps is true.
 */
class WireGuardConfigBuilder(
    private val iranIpRouteExcluder: IranIpRouteExcluder? = null
) {
    fun build(
        keyPair: WireGuardKeyPair,
        wireGuard: WireGuardConfigDto,
        endpointOverride: String? = null,
        mtuOverride: Int? = null,
        excludeIranIps: Boolean = false,
        excludedApplications: List<String> = emptyList()
    ): String {
        val serverPublicKey = wireGuard.serverPublicKey.required("server_public_key")
        val assignedIp = wireGuard.assignedIp.required("assigned_ip")
        val dns = wireGuard.dns.required("dns")
        // A blank override counts as absent, so the server endpoint is used and must itself be
        // present.
        val endpoint = endpointOverride?.takeIf { it.isNotBlank() } ?: wireGuard.endpoint.required("endpoint")
        val allowedIps = wireGuard.allowedIps.required("allowed_ips").let { allowedIps ->
            if (excludeIranIps) {
                (iranIpRouteExcluder ?: error("Iran IPv4 route exclusion is unavailable.")).excludeFrom(allowedIps)
            } else {
                allowedIps
            }
        }
        // Used only when the server sends no keepalive.
        val keepalive = wireGuard.persistentKeepalive ?: 25
        val cleanAddress = if (assignedIp.contains("/")) assignedIp else "$assignedIp/32"
        // Each entry starts with a newline so it lands on its own line after DNS; an empty list
        // adds nothing.
        val excludedLines = excludedApplications.joinToString("") { "\nExcludedApplications = $it" }

        val mtuLine = buildMtuLine(wireGuard, mtuOverride)
        val amneziaLines = buildAmneziaLines(wireGuard)

        return """
            [Interface]
            PrivateKey = ${keyPair.privateKey}
            Address = $cleanAddress
            DNS = $dns$mtuLine$excludedLines$amneziaLines

            [Peer]
            PublicKey = $serverPublicKey
            AllowedIPs = $allowedIps
            Endpoint = $endpoint
            PersistentKeepalive = $keepalive
        """.trimIndent()
    }

    private fun buildMtuLine(config: WireGuardConfigDto, mtuOverride: Int?): String {
        // The override wins even when it is out of range: an override of 1600 with a server MTU of
        // 1420 emits no MTU line.
        val mtu = mtuOverride ?: config.mtu ?: return ""
        return if (mtu in MIN_MTU..MAX_MTU) "\nMTU = $mtu" else ""
    }

    private fun buildAmneziaLines(config: WireGuardConfigDto): String {
        // Trimmed and lowercased, so " AmneziaWG " matches; null, empty and "wireguard" all mean
        // plain WireGuard.
        val protocol = config.protocol?.trim()?.lowercase().orEmpty()
        if (protocol.isEmpty() || protocol == "wireguard") {
            return ""
        }
        if (protocol != "amneziawg") {
            error("Unsupported VPN protocol: $protocol.")
        }

        // An amneziawg protocol without its profile is rejected rather than sent as plain
        // WireGuard.
        val profile = config.amneziawg
            ?: error("Invalid VPN response: missing amneziawg profile.")
        check(profile.jc >= 0 &&
            profile.jmin >= 0 &&
            profile.jmax >= profile.jmin
        ) {
            "Invalid AmneziaWG junk packet profile."
        }
        check(listOf(profile.s1, profile.s2, profile.s3, profile.s4).all { it >= 0 }) {
            "Invalid AmneziaWG packet padding profile."
        }
        // Headers must be distinct non-zero unsigned 32-bit values.
        check(listOf(profile.h1, profile.h2, profile.h3, profile.h4).all {
            it in 1..UINT32_MAX
        } && listOf(profile.h1, profile.h2, profile.h3, profile.h4).distinct().size == 4) {
            "Invalid AmneziaWG message headers."
        }

        return buildList {
            add("Jc = ${profile.jc}")
            add("Jmin = ${profile.jmin}")
            add("Jmax = ${profile.jmax}")
            add("S1 = ${profile.s1}")
            add("S2 = ${profile.s2}")
            add("S3 = ${profile.s3}")
            add("S4 = ${profile.s4}")
            add("H1 = ${profile.h1}")
            add("H2 = ${profile.h2}")
            add("H3 = ${profile.h3}")
            add("H4 = ${profile.h4}")
            // Blank entries are skipped but keep their position, so a lone i2 is written as I2,
            // not I1.
            listOf(profile.i1, profile.i2, profile.i3, profile.i4, profile.i5)
                .forEachIndexed { index, value ->
                    value?.takeIf { it.isNotBlank() }?.let { add("I${index + 1} = $it") }
                }
        }.joinToString(separator = "\n", prefix = "\n")
    }

    /**
     * Null and blank both fail, and the JSON-style field name goes into the message.
     */
    private fun String?.required(name: String): String = this?.takeIf { it.isNotBlank() }
        ?: error("Invalid VPN response: missing $name.")

    private companion object {
        const val MIN_MTU = 576
        const val MAX_MTU = 1500
        const val UINT32_MAX = 0xffff_ffffL
    }
}
