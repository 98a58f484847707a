/*
 * Turns a GOST transport config and a relay address into command-line arguments, checking ports
 * and required fields first.
 */
package com.welbemex.transport.gost

import com.welbemex.domain.transport.GostTransportConfig

class GostConfigBuilder {
    fun buildArguments(
        config: GostTransportConfig,
        relayHost: String,
        relayPort: Int,
    ): List<String> {
        // Any failed check throws IllegalArgumentException with its message, so no argument list
        // is returned for invalid input.
        require(config.localUdpPort in 1..65535) { "GOST local UDP port is invalid." }
        require(config.targetHost.isNotBlank() && config.targetPort in 1..65535) { "GOST target is invalid." }
        require(relayHost.isNotBlank() && relayPort in 1..65535) { "GOST relay is invalid." }
        require(config.ttl.isNotBlank()) { "GOST TTL is required." }

        // Config values are inserted into the URLs as they are, without escaping.
        return listOf(
            "-L",
            "udp://127.0.0.1:${config.localUdpPort}/${config.targetHost}:${config.targetPort}?keepAlive=${config.keepAlive}&ttl=${config.ttl}",
            "-F",
            "relay://$relayHost:$relayPort",
        )
    }
}
