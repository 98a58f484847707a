/*
 * TransportConfig that bundles ghostunnel client and gost settings under the GHOSTUNNEL_WSTUNNEL
 * type.
 */
package com.welbemex.domain.transport

data class GhostunnelWstunnelTransportConfig(
    val serverIp: String,
    val ghostunnel: GhostunnelClientConfig,
    val gost: GostTransportConfig
) : TransportConfig {
    override val type: TransportType = TransportType.GHOSTUNNEL_WSTUNNEL
    /**
     * Always equals serverIp, because it is set when the object is constructed.
     */
    override val serverAddress: String = serverIp
}
