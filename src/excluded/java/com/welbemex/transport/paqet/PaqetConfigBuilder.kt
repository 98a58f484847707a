/*
 * Validates a PaqetTransportConfig and renders it as a client YAML document for the native Paqet
 * transport. build checks the fields with require, which throws IllegalArgumentException at the
 * first failed check, then copies the values into a PaqetNativeConfig with the fixed local
 * WireGuard endpoint. buildYaml calls build first and then checks the detected network info. It
 * passes each string value through yamlQuote so quotes, backslashes and control characters are
 * escaped inside double quotes, while numbers are inserted unquoted.
 */
package com.welbemex.transport.paqet

import com.welbemex.domain.transport.PaqetTransportConfig

class PaqetConfigBuilder {
    fun build(config: PaqetTransportConfig): PaqetNativeConfig {
        // Only one connection and the kcp protocol are accepted; the protocol check ignores case,
        // so "KCP" also passes.
        require(config.conn == 1) { "Paqet conn must be 1." }
        require(config.protocol.equals("kcp", ignoreCase = true)) {
            "Paqet protocol must be kcp."
        }
        require(config.serverPort in 1..65535) { "Paqet server port is invalid." }
        require(config.mtu in 50..1500) { "Paqet MTU must be between 50 and 1500." }
        // Any ISO control character, such as a newline, makes the address invalid.
        require(config.serverAddress.none(Char::isISOControl)) { "Paqet server address is invalid." }
        require(config.key.isNotBlank()) { "Paqet key is required." }
        // An empty list fails, and so does any entry with characters outside the allowed flag
        // letters: "PA" passes, but "pa" or "" fails.
        require(
            config.localFlags.isNotEmpty() &&
                config.localFlags.all(::validTcpFlag),
        ) { "Paqet local TCP flags are invalid." }
        require(
            config.remoteFlags.isNotEmpty() &&
                config.remoteFlags.all(::validTcpFlag),
        ) { "Paqet remote TCP flags are invalid." }

        return PaqetNativeConfig(
            serverAddress = config.serverAddress,
            serverPort = config.serverPort,
            protocol = config.protocol,
            conn = config.conn,
            mode = config.mode,
            mtu = config.mtu,
            key = config.key,
            block = config.block,
            localFlags = config.localFlags,
            remoteFlags = config.remoteFlags,
            localWireGuardEndpoint = LOCAL_WIREGUARD_ENDPOINT,
        )
    }

    fun buildYaml(
        config: PaqetTransportConfig,
        network: PaqetNetworkInfo,
    ): String {
        // Config errors are raised before the network info is checked, because build runs first.
        val native = build(config)
        require(VALID_INTERFACE.matches(network.interfaceName)) {
            "Paqet network interface is invalid."
        }
        require(VALID_IPV4.matches(network.ipv4Address)) { "Paqet device IPv4 address is invalid." }
        require(VALID_MAC.matches(network.routerMac)) { "Paqet gateway MAC address is invalid." }
        val wireguardEndpoint = native.localWireGuardEndpoint
        val interfaceName = yamlQuote(network.interfaceName)
        val deviceAddress = yamlQuote("${network.ipv4Address}:0")
        val routerMac = yamlQuote(network.routerMac)
        val localFlags = yamlArray(native.localFlags)
        val remoteFlags = yamlArray(native.remoteFlags)
        val serverAddress = yamlQuote("${native.serverAddress}:${native.serverPort}")
        // Lowercasing writes a protocol accepted as "KCP" as "kcp".
        val protocol = yamlQuote(native.protocol.lowercase())
        val mode = yamlQuote(native.mode)
        val key = yamlQuote(native.key)
        val block = yamlQuote(native.block)
        // trimIndent removes the shared leading indentation, so YAML nesting comes from relative
        // indentation; conn and mtu go in as bare integers.
        return """
            role: "client"
            log:
              level: "info"
            forward:
              - listen: "$wireguardEndpoint"
                target: "127.0.0.1:51820"
                protocol: "udp"
            network:
              interface: $interfaceName
              ipv4:
                addr: $deviceAddress
                router_mac: $routerMac
              tcp:
                local_flag: $localFlags
                remote_flag: $remoteFlags
            server:
              addr: $serverAddress
            transport:
              protocol: $protocol
              conn: ${native.conn}
              kcp:
                mode: $mode
                mtu: ${native.mtu}
                key: $key
                block: $block
        """.trimIndent()
    }

    /**
     * Builds a YAML flow sequence of quoted items; ["PA", "S"] becomes ["PA", "S"] with each item
     * escaped.
     */
    private fun yamlArray(values: List<String>): String =
        values.joinToString(", ", prefix = "[", postfix = "]") { value ->
            yamlQuote(value)
        }

    fun yamlQuote(value: String): String = buildString(value.length + 2) {
        append('"')
        value.forEach { character ->
            when (character) {
                '\\' -> append("\\\\")
                '"' -> append("\\\"")
                '\n' -> append("\\n")
                '\r' -> append("\\r")
                '\t' -> append("\\t")
                else -> {
                    if (character.isISOControl()) {
                        append("\\u%04x".format(character.code))
                    } else {
                        append(character)
                    }
                }
            }
        }
        append('"')
    }

    private fun validTcpFlag(value: String): Boolean = VALID_TCP_FLAGS.matches(value)

    companion object {
        private val VALID_INTERFACE = Regex("[A-Za-z0-9_.-]+")
        // Checks only the dotted shape of one to three digits per group, not each octet's numeric
        // range.
        private val VALID_IPV4 = Regex("\\d{1,3}(?:\\.\\d{1,3}){3}")
        // Matches six colon-separated hex pairs in either letter case.
        private val VALID_MAC = Regex("(?i)(?:[0-9a-f]{2}:){5}[0-9a-f]{2}")
        private val VALID_TCP_FLAGS = Regex("[FSRPAUECN]+")
        // Used as the forward listen address; the YAML forward target is a separate literal with
        // the same value.
        const val LOCAL_WIREGUARD_ENDPOINT = "127.0.0.1:51820"
    }
}
