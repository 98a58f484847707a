/*
 * Holds relay protocol, local UDP host and port, target host and port, keep-alive flag and TTL
 * seconds.
 */
package com.welbemex.domain.transport

data class SniGostRelayConfig(
    val relayProtocol: String,
    val localUdpHost: String,
    val localUdpPort: Int,
    val targetHost: String,
    val targetPort: Int,
    val keepAlive: Boolean,
    val ttlSeconds: Int
)
