/*
 * Holds settings for a WSTUNNEL transport, exposing its type and a server address to callers.
 */
package com.welbemex.domain.transport

data class WstunnelTransportConfig(
    val url: String,
    val serverIp: String?,
    val localUdpPort: Int,
    val targetHost: String,
    val targetPort: Int,
    val httpUpgradePathPrefix: String?,
    val tlsSniOverride: String?,
) : TransportConfig {
    override val type = TransportType.WSTUNNEL
    /**
     * Falls back to url whenever serverIp is null.
     */
    override val serverAddress = serverIp ?: url
}
