/*
 * Combines SSH and gost settings under one server IP as an SSH_WSTUNNEL TransportConfig.
 */
package com.welbemex.domain.transport

data class SshWstunnelTransportConfig(
    val serverIp: String,
    val ssh: SshClientConfig,
    val gost: GostTransportConfig,
) : TransportConfig {
    override val type: TransportType = TransportType.SSH_WSTUNNEL
    /**
     * serverAddress copies serverIp once, at construction.
     */
    override val serverAddress: String = serverIp
}
