package com.welbemex.transport.ssh

import com.welbemex.domain.logs.LogRepository
import com.welbemex.domain.transport.SshWstunnelTransportConfig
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

class SshWstunnelTransportProvider(
    private val sshConnection: SshConnection,
    private val gostBridge: GostBridge,
    private val gostConfigBuilder: GostConfigBuilder,
    private val portAllocator: LocalPortAllocator,
    private val logRepository: LogRepository,
    private val startupCheckMillis: Long = DEFAULT_STARTUP_CHECK_MILLIS
) : TransportProvider {
    override val type: TransportType = TransportType.SSH_WSTUNNEL
    /**
     * Set before SSH connects, so a later failure still lets stop release the port; null when no
     * port is held.
     */
    private var selectedPort: Int? = null

    override suspend fun checkAvailability(config: TransportConfig): TransportAvailability {
        if (config !is SshWstunnelTransportConfig) {
            return TransportAvailability.invalid("SSH+GOST configuration has the wrong type.")
        }
        if (!sshConnection.supportsProtectedSocket) {
            return TransportAvailability.unsupportedNetwork(
                "The SSH library cannot expose its outbound socket to VpnService.protect."
            )
        }
        SshHostKeyVerifier.validate(config.ssh.hostKeyFingerprint)?.let { return TransportAvailability.invalid(it) }
        val gostAvailability = gostBridge.componentAvailability()
        if (!gostAvailability.isAvailable) return gostAvailability
        return runCatching {
            // The arguments are discarded; only whether building throws matters, using a fixed
            // port because no port has been allocated yet.
            gostConfigBuilder.buildArguments(config.gost, "127.0.0.1", VALIDATION_PORT)
            TransportAvailability.available()
        }.getOrElse { error ->
            TransportAvailability.invalid(error.message ?: "GOST configuration is invalid.")
        }
    }

    override suspend fun start(
        config: TransportConfig,
        vpnSocketProtector: VpnSocketProtector
    ): Result<TransportStartResult> = runCatching {
        if (config !is SshWstunnelTransportConfig) {
            throw IllegalArgumentException("SSH+GOST configuration has the wrong type.")
        }
        val availability = checkAvailability(config)
        // check throws IllegalStateException carrying the availability description, which
        // runCatching turns into a failed Result.
        check(availability.isAvailable) { availability.description }
        check(vpnSocketProtector.isReady) { "The Android VPN socket protector is not ready." }
        // Tear down any previous session before allocating a new port.
        stop()

        val port = portAllocator.select(config.gost.preferredLocalSshPort)
        selectedPort = port
        logRepository.info("Starting protected SSH connection")
        sshConnection.connect(config.ssh, port, vpnSocketProtector).getOrThrow()
        check(sshConnection.isRunning()) { "SSH local forwarding did not start." }
        logRepository.info("SSH authentication and local forwarding ready")

        logRepository.info("Starting GOST through SSH")
        val arguments = gostConfigBuilder.buildArguments(
            config.gost,
            "127.0.0.1",
            port
        )
        gostBridge.start(arguments).getOrThrow()
        // GOST can exit soon after launch; waiting startupCheckMillis (700 ms by default) lets
        // isRunning catch that instead of reporting success.
        delay(startupCheckMillis)
        check(gostBridge.isRunning()) { "GOST exited during SSH transport startup." }
        logRepository.info("SSH+GOST ready")
        // The reported address is GOST's UDP listener on localUdpPort, not the SSH forward port.
        TransportStartResult(
            type,
            "127.0.0.1:${config.gost.localUdpPort}",
            false
        )
    }.onFailure { error ->
        stop()
        logRepository.error("SSH+GOST start failure", error)
    }

    override suspend fun stop() {
        // Each step is wrapped on its own so one failure does not skip the rest, and GOST is
        // stopped before the SSH forwarding it runs through is removed.
        runCatching { gostBridge.stop() }
        runCatching { sshConnection.removeLocalForwarding() }
        runCatching { sshConnection.disconnect() }
        runCatching { sshConnection.closeProtectedSocket() }
        selectedPort?.let(portAllocator::release)
        selectedPort = null
    }

    /**
     * True only when both the SSH connection and GOST are up.
     */
    override suspend fun isRunning(): Boolean = sshConnection.isRunning() && gostBridge.isRunning()

    private companion object {
        const val DEFAULT_STARTUP_CHECK_MILLIS = 700L
        const val VALIDATION_PORT = 18000
    }
}
