/*
 * Adapts the relay to the TransportProvider contract for one imitation type and codec mode.
 * `start` checks that the config matches its type, stops any previous relay, and starts a new
 * relay with a codec built from the mode and the config's AmneziaWG profile. It then hands
 * WireGuard the relay's loopback endpoint and the configured MTU. At most one relay is held, and
 * `stop` waits for its loops before clearing it.
 */
package com.welbemex.transport.imitation

import com.welbemex.domain.transport.ProtocolImitationTransportConfig
import com.welbemex.domain.transport.TransportAvailability
import com.welbemex.domain.transport.TransportConfig
import com.welbemex.domain.transport.TransportProvider
import com.welbemex.domain.transport.TransportStartResult
import com.welbemex.domain.transport.TransportType
import com.welbemex.transport.protection.VpnSocketProtector

internal class ProtocolImitationTransportProvider(
    override val type: TransportType,
    private val mode: ProtocolImitationMode,
) : TransportProvider {
    @Volatile
    private var relay: ProtocolImitationRelay? = null

    init {
        // Fails at construction, so a provider can never hold a type outside the imitation set.
        require(type in ProtocolImitationTransportConfig.TYPES) {
            "Protocol-imitation provider received an invalid type."
        }
    }

    /**
     * Checks only the config's class and type; no network access happens here.
     */
    override suspend fun checkAvailability(config: TransportConfig): TransportAvailability =
        if (config is ProtocolImitationTransportConfig && config.type == type) {
            TransportAvailability.available()
        } else {
            TransportAvailability.invalid("${type.displayName} configuration is invalid.")
        }

    override suspend fun start(
        config: TransportConfig,
        vpnSocketProtector: VpnSocketProtector,
    ): Result<TransportStartResult> = runCatching {
        require(config is ProtocolImitationTransportConfig && config.type == type) {
            "${type.displayName} configuration is invalid."
        }
        // Stops the earlier relay first, so a restart leaves no old sockets or loops behind. If
        // the new start then fails, the provider is left with no relay.
        stop()
        val startedRelay = ProtocolImitationRelay.start(
            remoteAddress = config.serverAddress,
            remotePort = config.serverPort,
            codec = ProtocolImitationCodec(mode, config.amneziaWgProfile),
            vpnSocketProtector = vpnSocketProtector,
        )
        relay = startedRelay
        TransportStartResult(
            transportType = type,
            wireGuardEndpoint = "127.0.0.1:${startedRelay.localPort}",
            wireGuardMtuOverride = config.mtu,
        )
    }

    override suspend fun stop() {
        relay?.closeAndJoin()
        relay = null
    }

    /**
     * Reports false when no relay is held.
     */
    override suspend fun isRunning(): Boolean = relay?.isRunning == true
}
