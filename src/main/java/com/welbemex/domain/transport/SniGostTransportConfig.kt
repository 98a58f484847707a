/*
 * Pairs a server IP with SNI client and relay settings.
 */
package com.welbemex.domain.transport

data class SniGostTransportConfig(
    val serverIp: String,
    val sni: SniClientConfig,
    val gost: SniGostRelayConfig
) : TransportConfig {
    override val type: TransportType = TransportType.SNI_GOST
    /**
     * Body properties stay out of equals and toString, but copy(serverIp = ...) still recomputes
     * this value.
     */
    override val serverAddress: String = serverIp
}
