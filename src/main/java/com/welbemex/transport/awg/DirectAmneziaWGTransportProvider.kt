/*
 * Lets the direct AmneziaWG route take part in the transport-provider lifecycle: checkAvailability
 * and start accept only a DirectAmneziaWGTransportConfig, start marks the provider running, and
 * stop clears it. isRunning reports that flag.
 */
package com.welbemex.transport.awg

import com.welbemex.domain.transport.DirectAmneziaWGTransportConfig
import com.welbemex.domain.transport.TransportAvailability
import com.welbemex.domain.transport.TransportConfig
import com.welbemex.domain.transport.TransportProvider
import com.welbemex.domain.transport.TransportStartResult
import com.welbemex.domain.transport.TransportType
import com.welbemex.transport.protection.VpnSocketProtector

/**
 * Validates the direct AmneziaWG configuration and reports its server endpoint; it opens no tunnel
 * of its own and only tracks a running flag.
 */
internal class DirectAmneziaWGTransportProvider : TransportProvider {
    override val type: TransportType = TransportType.AMNEZIAWG_DIRECT
    private var running = false

    override suspend fun checkAvailability(config: TransportConfig): TransportAvailability {
        return if (config is DirectAmneziaWGTransportConfig) TransportAvailability.available()
        else TransportAvailability.invalid("Direct AWG configuration is invalid.")
    }

    override suspend fun start(
        config: TransportConfig,
        vpnSocketProtector: VpnSocketProtector
    ): Result<TransportStartResult> = runCatching {
        // The failed require is caught by runCatching, so a wrong config type comes back as a
        // failed Result and the flag stays false.
        require(config is DirectAmneziaWGTransportConfig) { "Direct AWG configuration is invalid." }
        running = true
        TransportStartResult(type, "${config.serverAddress}:${config.serverPort}")
    }

    override suspend fun stop() {
        running = false
    }

    override suspend fun isRunning(): Boolean = running
}
