/*
 * Abstracts a wstunnel client process: callers check component availability and socket-protection
 * support, then start it with prebuilt arguments, and later stop it or poll whether it is running.
 */
package com.welbemex.transport.wstunnel

import com.welbemex.domain.transport.TransportAvailability
import com.welbemex.domain.transport.WstunnelTransportConfig
import com.welbemex.transport.protection.VpnSocketProtector

interface WstunnelBridge {
    fun componentAvailability(): TransportAvailability
    val supportsExternalSocketProtection: Boolean

    suspend fun start(
        config: WstunnelTransportConfig,
        arguments: List<String>,
        requiresExternalProtection: Boolean,
        vpnSocketProtector: VpnSocketProtector,
    ): Result<Unit>

    suspend fun stop()
    suspend fun isRunning(): Boolean
}
