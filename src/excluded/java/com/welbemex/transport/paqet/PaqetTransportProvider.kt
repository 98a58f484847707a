/*
 * Adapts a native Paqet process to the transport provider contract. Availability is judged in a
 * fixed order: config type, config validity, native artifact problems, then superuser problems.
 * Starting reruns that check, stops the bridge, gets root, detects the network interface for the
 * server address, builds YAML and launches the bridge with the key. It then waits before
 * confirming the process is still alive.
 */
package com.welbemex.transport.paqet

import com.welbemex.domain.logs.LogRepository
import com.welbemex.domain.transport.PaqetTransportConfig
import com.welbemex.domain.transport.TransportAvailability
import com.welbemex.domain.transport.TransportConfig
import com.welbemex.domain.transport.TransportProvider
import com.welbemex.domain.transport.TransportStartResult
import com.welbemex.domain.transport.TransportType
import com.welbemex.transport.protection.VpnSocketProtector
import kotlinx.coroutines.delay

class PaqetTransportProvider(
    private val nativeBridge: PaqetNativeBridge,
    private val networkInfoProvider: PaqetNetworkInfoSource,
    private val configBuilder: PaqetConfigBuilder,
    private val logRepository: LogRepository,
) : TransportProvider {
    override val type: TransportType = TransportType.PAQET

    override suspend fun checkAvailability(config: TransportConfig): TransportAvailability {
        if (config !is PaqetTransportConfig) {
            return TransportAvailability.invalid("Paqet configuration has the wrong type.")
        }
        // The built config is discarded; building only validates, and any thrown error becomes an
        // invalid result carrying its message.
        runCatching { configBuilder.build(config) }.onFailure { error ->
            return TransportAvailability.invalid(error.message ?: "Paqet configuration is invalid.")
        }
        nativeBridge.artifactProblem()?.let { problem ->
            return if (problem.contains("device reports")) {
                TransportAvailability.unsupportedAbi(problem)
            } else {
                TransportAvailability.nativeMissing(problem)
            }
        }
        logRepository.info("Paqet availability checked")
        // Root problems are checked only after artifact checks pass, so a missing binary is
        // reported ahead of a root issue.
        nativeBridge.rootProblem()?.let { problem ->
            return TransportAvailability.unsupportedNetwork(problem)
        }
        return TransportAvailability.available()
    }

    /**
     * On any failure the bridge is stopped and the error logged, and the failed Result is returned
     * to the caller.
     */
    override suspend fun start(
        config: TransportConfig,
        vpnSocketProtector: VpnSocketProtector,
    ): Result<TransportStartResult> = runCatching {
        require(config is PaqetTransportConfig) { "Paqet configuration has the wrong type." }
        val availability = checkAvailability(config)
        // Start fails with the same description that checkAvailability would give.
        check(availability.isAvailable) { availability.description }
        stop()
        logRepository.info("Requesting Paqet superuser access")
        // Each getOrThrow turns a failed Result into an exception, ending start at that step.
        nativeBridge.requestRootAccess().getOrThrow()
        val network = networkInfoProvider.detect(config.serverAddress).getOrThrow()
        logRepository.info("Paqet active interface detected: ${network.interfaceName}")
        val yaml = configBuilder.buildYaml(config, network)
        logRepository.info("Starting Paqet")
        nativeBridge.start(yaml, listOf(config.key)).getOrThrow()
        // Give the native process a moment to fail before reporting it as ready.
        delay(STARTUP_CHECK_MILLIS)
        // If the process died during the wait, the failure message is the bridge's exit reason.
        check(nativeBridge.isRunning()) {
            nativeBridge.exitReason()
        }
        logRepository.info("Paqet ready")
        TransportStartResult(type = type, ready = true)
    }.onFailure { error ->
        stop()
        logRepository.error("Paqet start failure", error)
    }

    override suspend fun stop() {
        nativeBridge.stop()
    }

    override suspend fun isRunning(): Boolean = nativeBridge.isRunning()

    private companion object {
        const val STARTUP_CHECK_MILLIS = 1_000L
    }
}
