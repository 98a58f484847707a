/*
 * Runs a two-stage tunnel: a protected SNI relay listens on an allocated local port, and a GOST
 * process is started with that loopback port as its relay target. checkAvailability validates the
 * configuration without starting anything, and start runs it first. The only mutable state is
 * selectedPort, which start sets and stop releases. start calls stop before allocating, and again
 * on any failure, so a previous or half-finished run never keeps processes or a port.
 */
package com.welbemex.transport.sni

import com.welbemex.domain.logs.LogRepository
import com.welbemex.domain.transport.GostTransportConfig
import com.welbemex.domain.transport.SniGostRelayConfig
import com.welbemex.domain.transport.SniGostTransportConfig
import com.welbemex.domain.transport.TransportAvailability
import com.welbemex.domain.transport.TransportConfig
import com.welbemex.domain.transport.TransportProvider
import com.welbemex.domain.transport.TransportStartResult
import com.welbemex.domain.transport.TransportType
import com.welbemex.transport.ghostunnel.LocalPortAllocator
import com.welbemex.transport.gost.GostBridge
import com.welbemex.transport.gost.GostConfigBuilder
import com.welbemex.transport.protection.VpnSocketProtector
import kotlinx.coroutines.delay

/** Connects the protected SNI relay to a GOST process that targets it over loopback. */
class SniGostTransportProvider(
    private val relay: SniProtectedRelay,
    private val gostBridge: GostBridge,
    private val gostConfigBuilder: GostConfigBuilder,
    private val portAllocator: LocalPortAllocator,
    private val logRepository: LogRepository
) : TransportProvider {
    override val type: TransportType = TransportType.SNI_GOST

    /**
     * Port taken from portAllocator for the current run, or null when none is held; stop returns
     * it to the allocator exactly once.
     */
    private var selectedPort: Int? = null

    override suspend fun checkAvailability(config: TransportConfig): TransportAvailability {
        if (config !is SniGostTransportConfig) {
            return TransportAvailability.invalid("SNI+GOST configuration has the wrong type.")
        }
        if (!relay.supportsProtectedSockets) {
            return TransportAvailability.unsupportedNetwork(
                "The SNI relay cannot protect its outbound Android sockets."
            )
        }
        val bridgeAvailability = gostBridge.componentAvailability()
        if (!bridgeAvailability.isAvailable) return bridgeAvailability
        // Dry run: it builds a fake ClientHello for every candidate and GOST arguments against the
        // fixed validation port. Any exception becomes an invalid result carrying its message.
        return runCatching {
            require(config.sni.candidates.isNotEmpty()) { "At least one SNI profile is required." }
            config.sni.candidates.forEach { TlsClientHello.buildFake(it.fakeSni) }
            gostConfigBuilder.buildArguments(
                config = config.gost.toGostConfig(),
                relayHost = LOOPBACK_HOST,
                relayPort = VALIDATION_PORT
            )
            TransportAvailability.available()
        }.getOrElse { failure ->
            TransportAvailability.invalid(failure.message ?: "SNI+GOST configuration is invalid.")
        }
    }

    override suspend fun start(
        config: TransportConfig,
        vpnSocketProtector: VpnSocketProtector
    ): Result<TransportStartResult> = runCatching {
        require(config is SniGostTransportConfig) { "SNI+GOST configuration has the wrong type." }
        // Availability accepts one or more candidates, but a single start attempt uses exactly
        // one, so choosing among profiles happens outside this method.
        require(config.sni.candidates.size == 1) { "Exactly one SNI profile must be selected per attempt." }
        val availability = checkAvailability(config)
        check(availability.isAvailable) { availability.description }
        check(vpnSocketProtector.isReady) { "The Android VPN socket protector is not ready." }
        // Without this stop, a rerun would overwrite selectedPort and never release the old port
        // or stop the old processes.
        stop()

        val profile = config.sni.candidates.single()
        // The port is recorded before relay.start, so the failure handler's stop can release it
        // even if the relay never comes up.
        val listenPort = portAllocator.select().also { selectedPort = it }
        logRepository.info("Starting SNI profile ${profile.id}")
        relay.start(
            localPort = listenPort,
            remoteHost = config.serverIp,
            remotePort = config.sni.connectPort,
            candidate = profile,
            vpnSocketProtector = vpnSocketProtector
        ).getOrThrow()
        // The relay must be listening first because GOST's arguments point at listenPort.
        check(relay.isRunning()) { "The protected SNI relay did not start." }

        logRepository.info("Starting GOST through protected SNI relay")
        val args = gostConfigBuilder.buildArguments(
            config = config.gost.toGostConfig(),
            relayHost = LOOPBACK_HOST,
            relayPort = listenPort
        )
        gostBridge.start(args).getOrThrow()
        // Waits 500 ms, then checks that GOST is still running, to catch an early exit; an exit
        // after this check is not detected here.
        delay(COMPONENT_STARTUP_CHECK_MILLIS)
        check(gostBridge.isRunning()) { "GOST exited during SNI transport startup." }
        logRepository.info("SNI+GOST ready with profile ${profile.id}")
        TransportStartResult(
            transportType = type,
            wireGuardEndpoint = "$LOOPBACK_HOST:${config.gost.localUdpPort}"
        )
    }.onFailure {
        // Tears down whatever had started; the original failure is still returned in the Result.
        stop()
        logRepository.error("SNI+GOST start failure", it)
    }

    override suspend fun stop() {
        // Each step is wrapped separately so that a failing GOST stop still stops the relay and
        // releases the port.
        runCatching { gostBridge.stop() }
        runCatching { relay.stop() }
        selectedPort?.let(portAllocator::release)
        selectedPort = null
    }

    /**
     * Reports running only when both stages are up.
     */
    override suspend fun isRunning(): Boolean = gostBridge.isRunning() && relay.isRunning()

    /**
     * ttlSeconds becomes a seconds string, so 30 gives "30s".
     */
    private fun SniGostRelayConfig.toGostConfig(): GostTransportConfig = GostTransportConfig(
        0,
        null,
        localUdpPort = localUdpPort,
        targetHost = targetHost,
        targetPort = targetPort,
        keepAlive = keepAlive,
        ttl = "${ttlSeconds}s"
    )

    private companion object {
        const val LOOPBACK_HOST = "127.0.0.1"
        const val VALIDATION_PORT = 18_000
        const val COMPONENT_STARTUP_CHECK_MILLIS = 500L
    }
}
