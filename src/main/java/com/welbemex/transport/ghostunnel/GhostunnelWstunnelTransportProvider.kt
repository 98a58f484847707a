/*
 * Sets up a WireGuard transport as a chain of three local stages: a protected socket relay that
 * reaches the remote target, a Ghostunnel listener that forwards to that relay, and GOST, which
 * forwards to Ghostunnel and exposes the UDP endpoint WireGuard uses. start checks availability,
 * then launches the relay, Ghostunnel and GOST in that order, each pointed at the loopback port of
 * the stage before. The two allocated ports live in fields so that stop can release them after a
 * success or after a failure partway through.
 */
package com.welbemex.transport.ghostunnel

import com.welbemex.domain.logs.LogRepository
import com.welbemex.domain.transport.GhostunnelWstunnelTransportConfig
import com.welbemex.domain.transport.TransportAvailability
import com.welbemex.domain.transport.TransportConfig
import com.welbemex.domain.transport.TransportProvider
import com.welbemex.domain.transport.TransportStartResult
import com.welbemex.domain.transport.TransportType
import com.welbemex.transport.gost.GostBridge
import com.welbemex.transport.gost.GostConfigBuilder
import com.welbemex.transport.protection.VpnSocketProtector
import kotlinx.coroutines.delay

class GhostunnelWstunnelTransportProvider(
    private val ghostunnelBridge: GhostunnelBridge,
    private val gostBridge: GostBridge,
    private val protectedSocketRelay: ProtectedGhostunnelSocketRelay,
    private val certificateManager: GhostunnelCertificateStore,
    private val configBuilder: GhostunnelConfigBuilder,
    private val gostConfigBuilder: GostConfigBuilder,
    private val portAllocator: LocalPortAllocator,
    private val logRepository: LogRepository,
): TransportProvider {
    override val type: TransportType = TransportType.GHOSTUNNEL_WSTUNNEL

    /**
     * Port of the Ghostunnel listener that GOST connects to. It is null whenever no port is held.
     */
    private var selectedPort: Int? = null
    private var selectedRelayPort: Int? = null

    /**
     * Checks certificates, Ghostunnel, relay socket support and GOST in turn, and returns the
     * first result that is unavailable.
     */
    override suspend fun checkAvailability(config: TransportConfig): TransportAvailability {
        if (config !is GhostunnelWstunnelTransportConfig) {
            return TransportAvailability.invalid("Ghostunnel+GOST configuration has the wrong type.")
        }

        val certificateAvailability = certificateManager.checkAvailability()
        if (!certificateAvailability.isAvailable) {
            return certificateAvailability
        }

        val ghostunnelAvailability = ghostunnelBridge.componentAvailability()
        if (!ghostunnelAvailability.isAvailable) {
            return ghostunnelAvailability
        }
        if (!protectedSocketRelay.supportsProtectedSocket) {
            return TransportAvailability.unsupportedNetwork(
                "Ghostunnel cannot expose or protect its outbound Android socket."
            )
        }
        val gostAvailability = gostBridge.componentAvailability()
        if (!gostAvailability.isAvailable) {
            return gostAvailability
        }

        // Builds the GOST arguments only to see whether the config is accepted, then discards
        // them. No port is allocated yet, so the fixed validation port is passed. A thrown
        // exception's message becomes the invalid reason.
        return runCatching {
            gostConfigBuilder.buildArguments(
                config.gost,
                relayHost = "127.0.0.1",
                relayPort = VALIDATION_RELAY_PORT,
            )
        }.fold(
            onSuccess = { TransportAvailability.available() },
            onFailure = { error ->
                TransportAvailability.invalid(error.message ?: "GOST configuration is invalid.")
            },
        )
    }

    override suspend fun start(
        config: TransportConfig,
        vpnSocketProtector: VpnSocketProtector,
    ): Result<TransportStartResult> = runCatching {
        require(config is GhostunnelWstunnelTransportConfig) {
            "Ghostunnel+GOST configuration has the wrong type."
        }
        val availability = checkAvailability(config)
        if (!availability.isAvailable) {
            error(availability.description)
        }
        if (!vpnSocketProtector.isReady) {
            error("The Android VPN socket protector is not ready.")
        }

        // Stops any earlier run first, so its components and ports are released before new ones
        // are taken.
        stop()
        val certificatePaths = certificateManager.prepare()
        // Each port is stored as soon as it is chosen, so the stop call in onFailure can release
        // it even if a later step throws.
        val ghostunnelPort = portAllocator.select().also { selectedPort = it }
        val relayPort = portAllocator.select().also { selectedRelayPort = it }
        logRepository.info("Starting protected Ghostunnel socket relay")
        protectedSocketRelay.start(
            localPort = relayPort,
            remoteHost = config.ghostunnel.targetHost,
            remotePort = config.ghostunnel.targetPort,
            vpnSocketProtector = vpnSocketProtector,
        ).getOrThrow()
        check(protectedSocketRelay.isRunning()) {
            "The protected Ghostunnel socket relay did not start."
        }

        val ghostunnelLaunch = configBuilder.build(
            config = config,
            certificates = certificatePaths,
            localPort = ghostunnelPort,
            targetHost = "127.0.0.1",
            targetPort = relayPort,
        )
        logRepository.info("Starting Ghostunnel")
        // External protection is off because the outbound socket belongs to the relay, which was
        // given the protector.
        ghostunnelBridge.start(
            arguments = ghostunnelLaunch.ghostunnelArguments,
            requiresExternalProtection = false,
            vpnSocketProtector = vpnSocketProtector,
        ).getOrThrow()
        // The wait lets a process that exits at once, for example on bad arguments, be seen as not
        // running. It does not prove the process stays healthy afterwards.
        delay(COMPONENT_STARTUP_CHECK_MILLIS)
        check(ghostunnelBridge.isRunning()) { "Ghostunnel exited during startup." }
        logRepository.info("Ghostunnel local listener ready")

        logRepository.info("Starting GOST through Ghostunnel")
        val gostLaunch = gostConfigBuilder.buildArguments(
            config.gost,
            relayHost = "127.0.0.1",
            relayPort = ghostunnelPort,
        )
        gostBridge.start(gostLaunch).getOrThrow()
        delay(COMPONENT_STARTUP_CHECK_MILLIS)
        check(gostBridge.isRunning()) { "GOST exited during Ghostunnel transport startup." }
        logRepository.info("Ghostunnel+GOST ready")

        TransportStartResult(
            transportType = type,
            wireGuardEndpoint = "127.0.0.1:${config.gost.localUdpPort}",
            requiresTnlAppVpnBypass = false,
        )
    }.onFailure { error ->
        stop()
        // This runs after stop() has cleaned up partial state. The original error is still
        // returned inside the Result.
        logRepository.error("Ghostunnel+GOST start failure", error)
    }

    /**
     * Each component stop has its own runCatching, so a failure in one still lets the rest stop
     * and the ports be released. Calling it with nothing running only clears null fields and
     * cleans up certificates.
     */
    override suspend fun stop() {
        runCatching { gostBridge.stop() }
        runCatching { ghostunnelBridge.stop() }
        runCatching { protectedSocketRelay.stop() }
        selectedPort?.let(portAllocator::release)
        selectedPort = null
        selectedRelayPort?.let(portAllocator::release)
        selectedRelayPort = null
        certificateManager.cleanup()
    }

    /**
     * Reports running only while all three stages are alive.
     */
    override suspend fun isRunning(): Boolean =
        ghostunnelBridge.isRunning() && gostBridge.isRunning() && protectedSocketRelay.isRunning()

    private companion object {
        // Used only for the dry-run argument build in checkAvailability.
        const val VALIDATION_RELAY_PORT = 18000
        const val COMPONENT_STARTUP_CHECK_MILLIS = 500L
    }
}
