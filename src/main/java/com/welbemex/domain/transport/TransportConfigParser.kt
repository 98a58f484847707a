/*
 * Turns a VPN connect response's transport entries into validated, typed transport configs. The
 * response-level parse normalizes the entries, maps each wire name to a TransportType and
 * dispatches through a private when to one parser per type. It keeps the successes and the failure
 * messages per type. Each parser reads DTO fields, fills defaults and throws
 * IllegalArgumentException on missing or out-of-range values; the response-level parse catches
 * these, while the single-DTO parse lets them propagate. Protocol imitation types also need the
 * response's AmneziaWG profile, which the single-DTO entry passes as null.
 */
package com.welbemex.domain.transport

import com.welbemex.data.api.AmneziaWGConfigDto
import com.welbemex.data.api.GostTransportDto
import com.welbemex.data.api.TransportDto
import com.welbemex.data.api.VpnConnectResponse
import com.welbemex.data.api.WstunnelTransportDto
import java.net.URI

/**
 * Holds no state beyond companion constants, so one instance can serve any number of parses.
 */
class TransportConfigParser {
    /**
     * Linked collections keep first-seen order. If normalization yields the same type twice, the
     * later entry overwrites the earlier one's slot. A type can then sit in both maps: a first
     * entry that fails writes invalid[type], and a second that succeeds writes configs[type].
     */
    fun parse(response: VpnConnectResponse): ParsedTransportResponse {
        val configs = linkedMapOf<TransportType, TransportConfig>()
        val issues = linkedMapOf<TransportType, String>()
        val returnedTypes = linkedSetOf<TransportType>()

        // A type name with no known TransportType is skipped before it reaches returnedTypes, so it
        // appears in neither configs nor issues.
        for (dto in TransportResponseNormalizer.normalize(response)) {
            val type = TransportType.fromWireName(dto.type) ?: continue
            returnedTypes += type
            // runCatching catches any Throwable, so a failing require becomes a per-type issue
            // instead of aborting the other types; a null message falls back to the generic text.
            runCatching {
                parse(dto, type, response.wireguard?.amneziawg)
            }.onSuccess { config ->
                configs[type] = config
            }.onFailure { error ->
                issues[type] = error.message ?: "Transport configuration is invalid."
            }
        }

        return ParsedTransportResponse(
            configs = configs,
            invalid = issues,
            returnedTypes = returnedTypes,
        )
    }

    /**
     * Unlike the response-level parse, errors propagate to the caller. Because amneziaWg is null
     * here, every imitation type throws "AmneziaWG profile is required".
     */
    fun parse(dto: TransportDto): TransportConfig {
        val type = TransportType.fromWireName(dto.type)
            ?: throw IllegalArgumentException("Unknown transport type: ${dto.type.orEmpty()}.")
        return parse(dto, type, amneziaWg = null)
    }

    /**
     * This when has no else branch, so it must stay exhaustive over TransportType; a new type
     * needs a branch here.
     */
    private fun parse(
        dto: TransportDto,
        type: TransportType,
        amneziaWg: AmneziaWGConfigDto?,
    ): TransportConfig =
        when (type) {
            TransportType.SNI_GOST -> parseSniGost(dto)
            TransportType.WSTUNNEL -> parseWstunnel(dto)
            TransportType.GHOSTUNNEL_WSTUNNEL -> parseGhostunnelWstunnel(dto)
            TransportType.SSH_WSTUNNEL -> parseSshWstunnel(dto)
            TransportType.AMNEZIAWG_DIRECT -> parseDirectAmneziaWG(dto)
            TransportType.IMITATION_DNS,
            TransportType.IMITATION_SIP,
            TransportType.IMITATION_STUN,
            TransportType.IMITATION_QUIC -> parseProtocolImitation(dto, type, amneziaWg)
        }

    /**
     * Checks run in a fixed order (profile, S values, headers, protocol, mtu, address, port), so
     * the first failing check decides the message.
     */
    private fun parseProtocolImitation(
        dto: TransportDto,
        type: TransportType,
        amneziaWg: AmneziaWGConfigDto?,
    ): ProtocolImitationTransportConfig {
        val awg = amneziaWg
            ?: throw IllegalArgumentException("AmneziaWG profile is required for ${type.displayName}.")
        // Each of S1 to S4 must be strictly positive; a single zero rejects the whole transport.
        require(listOf(awg.s1, awg.s2, awg.s3, awg.s4).all { it > 0 }) {
            "${type.displayName} requires non-zero AmneziaWG S1, S2, S3, and S4."
        }
        val headers = listOf(awg.h1, awg.h2, awg.h3, awg.h4)
        // Headers must lie in 1..4294967295 and be pairwise distinct; h1 = h2 = 5 gives 3 distinct
        // values out of 4 and fails, as does any header of 0.
        if (headers.any { it !in 1L..UINT32_MAX } || headers.distinct().size != headers.size) {
            throw IllegalArgumentException("${type.displayName} received invalid AmneziaWG headers.")
        }
        // required trims before lowercase, so " UDP " is accepted and stored as "udp".
        val protocol = dto.protocol.required("${type.displayName} protocol").lowercase()
        if (protocol != "udp") {
            throw IllegalArgumentException("${type.displayName} protocol must be udp.")
        }
        val mtu = dto.mtu ?: throw IllegalArgumentException("${type.displayName} mtu is required.")
        // The range is inclusive: 576 and 1500 pass, 575 and 1501 fail.
        if (mtu !in MIN_ROUTABLE_MTU..MAX_TUNNEL_MTU) {
            throw IllegalArgumentException("${type.displayName} mtu is invalid.")
        }
        // server_addr wins over server_ip whenever it is non-null, so a blank server_addr does not
        // fall back to server_ip and fails in required.
        return ProtocolImitationTransportConfig(
            type = type,
            serverAddress = (dto.serverAddr ?: dto.serverIp).required("${type.displayName} server_addr"),
            serverPort = dto.serverPort.validPort("${type.displayName} server_port"),
            protocol = protocol,
            mtu = mtu,
            amneziaWgProfile = AmneziaWgPacketProfile(
                s1 = awg.s1,
                s2 = awg.s2,
                s3 = awg.s3,
                s4 = awg.s4,
                h1 = awg.h1,
                h2 = awg.h2,
                h3 = awg.h3,
                h4 = awg.h4,
            ),
        )
    }

    /**
     * Uses the same address precedence as the imitation types: a non-null server_addr hides
     * server_ip.
     */
    private fun parseDirectAmneziaWG(dto: TransportDto): DirectAmneziaWGTransportConfig =
        DirectAmneziaWGTransportConfig(
            serverAddress = (dto.serverAddr ?: dto.serverIp).required("Direct AWG server_addr"),
            serverPort = dto.serverPort.validPort("Direct AWG server_port"),
        )

    /**
     * Both the sni and gost sections must be present; every field check below rejects the whole
     * transport rather than dropping one value.
     */
    private fun parseSniGost(dto: TransportDto): SniGostTransportConfig {
        val sni = dto.sni ?: throw IllegalArgumentException("SNI configuration is required.")
        val gost = dto.gost ?: throw IllegalArgumentException("SNI GOST configuration is required.")
        val rawCandidates = sni.candidates.orEmpty()
        // Each candidate needs a non-blank id, fake_sni and utls plus a priority of zero or more;
        // one bad candidate fails the list.
        val candidates = rawCandidates.map { candidate ->
                SniCandidateConfig(
                    id = candidate.id.required("SNI candidate id"),
                    fakeSni = candidate.fakeSni.required("SNI candidate fake_sni"),
                    utls = candidate.utls.required("SNI candidate utls"),
                    priority = (candidate.priority
                        ?: throw IllegalArgumentException("SNI candidate priority is required."))
                        .also { require(it >= 0) { "SNI candidate priority is invalid." } },
                )
            }
        require(candidates.isNotEmpty()) { "At least one SNI candidate is required." }
        // Ids are compared after required trims them, so "a" and " a " count as duplicates.
        require(candidates.map { it.id }.distinct().size == candidates.size) {
            "SNI candidate ids must be unique."
        }
        val attemptTimeoutMillis = sni.attemptTimeoutMs
            ?: throw IllegalArgumentException("SNI attempt_timeout_ms is required.")
        // Inclusive millisecond bounds: 250 and 60000 pass, 249 fails.
        require(attemptTimeoutMillis in MIN_SNI_TIMEOUT_MILLIS..MAX_SNI_TIMEOUT_MILLIS) {
            "SNI attempt_timeout_ms must be between 250 and 60000."
        }
        val ttlSeconds = gost.ttlSeconds
            ?: throw IllegalArgumentException("SNI GOST ttl_seconds is required.")
        // At most 86400 seconds (one day); 0 is rejected.
        require(ttlSeconds in 1..MAX_GOST_TTL_SECONDS) { "SNI GOST ttl_seconds is invalid." }
        val localUdpHost = gost.localUdpHost.required("SNI GOST local_udp_host")
        // Only the literal loopback address passes; "localhost" is rejected.
        require(localUdpHost == LOOPBACK_HOST) { "SNI GOST local_udp_host must be 127.0.0.1." }
        val serverIp = dto.serverIp.required("SNI server_ip")
        val sniConfig = SniClientConfig(
            connectPort = sni.connectPort.validPort("SNI connect_port"),
            attemptTimeoutMillis = attemptTimeoutMillis,
            candidates = candidates,
        )
        // relay_protocol must equal "relay" exactly after trimming, case-sensitive; keep_alive
        // defaults to true when absent.
        val relay = SniGostRelayConfig(
            relayProtocol = gost.relayProtocol.required("SNI GOST relay_protocol").also {
                require(it == "relay") { "SNI GOST relay_protocol must be relay." }
            },
            localUdpHost = localUdpHost,
            localUdpPort = gost.localUdpPort.validPort("SNI GOST local_udp_port"),
            targetHost = gost.targetHost.required("SNI GOST target_host"),
            targetPort = gost.targetPort.validPort("SNI GOST target_port"),
            keepAlive = gost.keepAlive ?: true,
            ttlSeconds = ttlSeconds,
        )
        return SniGostTransportConfig(
            serverIp = serverIp,
            sni = sniConfig,
            gost = relay,
        )
    }

    /**
     * All wstunnel values come from top-level DTO fields, not from a nested section.
     */
    private fun parseWstunnel(dto: TransportDto): WstunnelTransportConfig =
        parseWstunnelValues(
            url = dto.url,
            serverIp = dto.serverIp,
            localUdpPort = dto.localUdpPort,
            targetHost = dto.targetHost,
            targetPort = dto.targetPort,
            httpUpgradePathPrefix = dto.httpUpgradePathPrefix,
            tlsSniOverride = dto.tlsSniOverride,
        )

    /**
     * A blank listen_host falls back to loopback; listen_port is optional but must be 1..65535
     * when given. GOST values come from the gost section, with the wstunnel section as the legacy
     * fallback.
     */
    private fun parseGhostunnelWstunnel(dto: TransportDto): GhostunnelWstunnelTransportConfig {
        val ghostunnel = dto.ghostunnel ?: throw IllegalArgumentException("Ghostunnel configuration is required.")
        val serverIp = dto.serverIp.required("Ghostunnel server_ip")
        val ghostunnelConfig = GhostunnelClientConfig(
            listenHost = ghostunnel.listenHost.nonBlankOrNull() ?: LOOPBACK_HOST,
            suggestedListenPort = ghostunnel.listenPort?.also { port ->
                require(port in 1..65535) { "Ghostunnel listen_port is invalid." }
            },
            targetHost = ghostunnel.targetHost.required("Ghostunnel target_host"),
            targetPort = ghostunnel.targetPort.validPort("Ghostunnel target_port"),
            overrideServerName = ghostunnel.overrideServerName.required("Ghostunnel override_server_name"),
        )
        val gost = parseGostValues(
            gost = dto.gost,
            legacy = dto.wstunnel,
            topLevel = dto,
        )
        return GhostunnelWstunnelTransportConfig(
            serverIp = serverIp,
            ghostunnel = ghostunnelConfig,
            gost = gost,
        )
    }

    private fun parseSshWstunnel(dto: TransportDto): SshWstunnelTransportConfig {
        val nested = dto.ssh
        // Takes the first of nested host, ssh_host and server_ip that is plausible after trimming;
        // a nested host of "SHA256:..." is skipped and ssh_host is tried next.
        val sshHost = listOf(nested?.host, dto.sshHost, dto.serverIp)
            .asSequence()
            .mapNotNull { it?.trim()?.takeIf(::isPlausibleHost) }
            .firstOrNull()
            ?: throw IllegalArgumentException("SSH host is required.")
        // GOST is parsed before the SSH config because targetPort takes its serverPort, which
        // defaults to 80.
        val gost = parseGostValues(
            gost = dto.gost,
            legacy = dto.wstunnel,
            topLevel = dto,
        )
        // Precedence is nested port, then ssh_port, then 22, and the chosen value is still
        // range-checked.
        val sshPort = nested?.port ?: dto.sshPort ?: DEFAULT_SSH_PORT
        // server_ip is used untrimmed when non-blank; otherwise the trimmed sshHost stands in.
        return SshWstunnelTransportConfig(
            serverIp = dto.serverIp.nonBlankOrNull() ?: sshHost,
            ssh = SshClientConfig(
                host = sshHost,
                port = sshPort.validPort("SSH port"),
                username = (nested?.username ?: dto.sshUsername).required("SSH username"),
                hostKeyFingerprint = (nested?.hostKeyFingerprint ?: dto.sshHostKeyFingerprint)
                    .required("SSH host-key fingerprint"),
                targetHost = nested?.remoteHost.nonBlankOrNull() ?: LOOPBACK_HOST,
                targetPort = gost.serverPort,
            ),
            gost = gost,
        )
    }

    /**
     * Each value is looked up in the gost section, then the legacy wstunnel section, then the
     * top-level DTO, then a default. serverPort, keepAlive and ttl are read only from the gost
     * section.
     */
    private fun parseGostValues(
        gost: GostTransportDto?,
        legacy: WstunnelTransportDto?,
        topLevel: TransportDto,
    ): GostTransportConfig {
        // A text ttl wins over ttl_seconds, which gets an "s" suffix (30 becomes "30s"); with
        // neither, "60s" is used. Unlike parseSniGost, ttl_seconds is not range-checked here.
        val ttl = gost?.ttl?.trim()?.takeIf { it.isNotEmpty() }
            ?: gost?.ttlSeconds?.let { seconds -> "${seconds}s" }
            ?: DEFAULT_GOST_TTL
        return GostTransportConfig(
            serverPort = (gost?.serverPort ?: DEFAULT_GOST_SERVER_PORT).validPort("GOST server_port"),
            preferredLocalSshPort = (gost?.preferredLocalSshPort ?: legacy?.preferredLocalSshPort)?.also { port ->
                require(port in 1..65535) { "GOST preferred_local_ssh_port is invalid." }
            },
            localUdpPort = (gost?.localUdpPort ?: legacy?.localUdpPort ?: topLevel.localUdpPort ?: WIREGUARD_PORT)
                .validPort("GOST local_udp_port"),
            targetHost = gost?.targetHost.nonBlankOrNull()
                ?: legacy?.targetHost.nonBlankOrNull()
                ?: topLevel.targetHost.nonBlankOrNull()
                ?: LOOPBACK_HOST,
            targetPort = (gost?.targetPort ?: legacy?.targetPort ?: topLevel.targetPort ?: WIREGUARD_PORT)
                .validPort("GOST target_port"),
            keepAlive = gost?.keepAlive ?: true,
            ttl = ttl,
        )
    }

    private fun parseWstunnelValues(
        url: String?,
        serverIp: String?,
        localUdpPort: Int?,
        targetHost: String?,
        targetPort: Int?,
        httpUpgradePathPrefix: String?,
        tlsSniOverride: String?,
    ): WstunnelTransportConfig {
        val connectUrl = url.required("wstunnel url")
        // A malformed URL yields a null uri and fails the scheme check below with one message,
        // instead of surfacing URISyntaxException; relative URLs fail the same way.
        val uri = runCatching { URI(connectUrl) }.getOrNull()
        val scheme = uri?.takeIf { it.isAbsolute }?.scheme?.lowercase()
        require(scheme in VALID_WSTUNNEL_SCHEMES) {
            "wstunnel url must be an absolute ws, wss, http, or https URL."
        }
        return WstunnelTransportConfig(
            url = connectUrl,
            serverIp = serverIp.nonBlankOrNull() ?: uri!!.host,
            localUdpPort = (localUdpPort ?: WIREGUARD_PORT).validPort("wstunnel local_udp_port"),
            targetHost = targetHost.nonBlankOrNull() ?: "localhost",
            targetPort = (targetPort ?: WIREGUARD_PORT).validPort("wstunnel target_port"),
            httpUpgradePathPrefix = httpUpgradePathPrefix.nonBlankOrNull(),
            tlsSniOverride = tlsSniOverride.nonBlankOrNull(),
        )
    }

    /**
     * Returns the trimmed value, so callers store trimmed text; null, empty and whitespace-only
     * all throw.
     */
    private fun String?.required(field: String): String =
        this?.trim()?.takeIf(String::isNotEmpty) ?: throw IllegalArgumentException("$field is required.")

    /**
     * Does not trim: " host " comes back unchanged, and only blank strings become null.
     */
    private fun String?.nonBlankOrNull(): String? = this?.takeUnless(String::isBlank)

    /**
     * A null port reports "is required", while 0 or 70000 reports "is invalid".
     */
    private fun Int?.validPort(field: String): Int {
        val port = this ?: throw IllegalArgumentException("$field is required.")
        require(port in 1..65535) { "$field is invalid." }
        return port
    }

    // Rejects values that look like SSH host-key fingerprints instead of hosts.
    private fun isPlausibleHost(value: String): Boolean {
        // Whitespace anywhere or more than 253 characters disqualifies the value before any
        // pattern check.
        if (value.isBlank() || value.length > 253 || value.any(Char::isWhitespace)) return false
        if (value.startsWith("SHA256:", ignoreCase = true)) return false
        // Any 43-character run of letters, digits, "+" or "/" with an optional trailing "=" is
        // rejected, even when it would also match HOSTNAME.
        if (value.matches(BASE64_SHA256_DIGEST)) return false
        return value.isIpv4Literal() || value.matches(HOSTNAME)
    }

    private fun String.isIpv4Literal(): Boolean {
        val parts = split('.')
        if (parts.size != 4) return false
        return parts.all { part ->
            part.isNotEmpty() && part.length <= 3 && part.all(Char::isDigit) &&
                part.toIntOrNull()?.let { it in 0..255 } == true
        }
    }

    private companion object {
        const val DEFAULT_GOST_TTL = "60s"
        const val DEFAULT_GOST_SERVER_PORT = 80
        private const val DEFAULT_SSH_PORT = 22
        private const val WIREGUARD_PORT = 51820
        private const val LOOPBACK_HOST = "127.0.0.1"
        /**
         * 86400 seconds, the largest accepted GOST ttl_seconds in parseSniGost.
         */
        private const val MAX_GOST_TTL_SECONDS = 24 * 60 * 60
        private const val MIN_SNI_TIMEOUT_MILLIS = 250L
        private const val MAX_SNI_TIMEOUT_MILLIS = 60_000L
        private const val MIN_ROUTABLE_MTU = 576
        private const val MAX_TUNNEL_MTU = 1500
        /**
         * 4294967295, the upper bound for AmneziaWG headers.
         */
        private const val UINT32_MAX = 0xffff_ffffL
        private val BASE64_SHA256_DIGEST = Regex("""^[A-Za-z0-9+/]{43}=?$""")
        /**
         * Dot-separated labels of 1 to 63 characters that start and end alphanumeric, with hyphens
         * only inside, 253 characters total; a trailing dot does not match.
         */
        private val HOSTNAME = Regex("""^(?=.{1,253}$)(?:[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?)(?:\.(?:[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?))*$""")
        private val VALID_WSTUNNEL_SCHEMES = setOf("ws", "wss", "http", "https")
    }
}
