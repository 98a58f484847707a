/*
 * Runs wstunnel as a transport, handing process control to WstunnelBridge and argument building to
 * WstunnelConfigBuilder. start validates through checkAvailability, stops any earlier instance,
 * launches the bridge, waits startupCheckMillis, then confirms it is still running. Any failure on
 * that path comes back as a failed Result, after the bridge is stopped and the error logged.
 */
package com.welbemex.transport.wstunnel

import com.welbemex.domain.logs.LogRepository
import com.welbemex.domain.transport.TransportAvailability
import com.welbemex.domain.transport.TransportConfig
import com.welbemex.domain.transport.TransportProvider
import com.welbemex.domain.transport.TransportStartResult
import com.welbemex.domain.transport.TransportType
import com.welbemex.domain.transport.WstunnelTransportConfig
import com.welbemex.transport.protection.VpnSocketProtector
import kotlinx.coroutines.delay

class WstunnelTransportProvider(
    private val bridge: WstunnelBridge,
    private val configBuilder: WstunnelConfigBuilder,
    private val logRepository: LogRepository,
    private val startupCheckMillis: Long = DEFAULT_STARTUP_CHECK_MILLIS
) : TransportProvider {
    override val type: TransportType = TransportType.WSTUNNEL

    override suspend fun checkAvailability(config: TransportConfig): TransportAvailability {
        if (config !is WstunnelTransportConfig) {
            return TransportAvailability.invalid("wstunnel configuration has the wrong type.")
        }
        // Building arguments serves only as validation here, and its exception message becomes the
        // invalid reason. On success, an unavailable result from the bridge is passed on
        // unchanged; otherwise the transport is available.
        return runCatching {
            configBuilder.buildArguments(config)
        }.fold(
            onSuccess = {
                bridge.componentAvailability().takeIf { !it.isAvailable } ?: TransportAvailability.available()
            },
            onFailure = { TransportAvailability.invalid(it.message ?: "wstunnel configuration is invalid.") }
        )
    }

    override suspend fun start(
        config: TransportConfig,
        vpnSocketProtector: VpnSocketProtector
    ): Result<TransportStartResult> =
        runCatching {
            require(config is WstunnelTransportConfig) { "wstunnel configuration has the wrong type." }
            // A failed check throws with the availability description, which runCatching turns
            // into a failed Result.
            checkAvailability(config).let { availability ->
                check(availability.isAvailable) { availability.description }
            }
            // Shut down any instance left over from an earlier start.
            stop()
            logRepository.info("Starting wstunnel")
            bridge.start(
                config = config,
                arguments = configBuilder.buildArguments(config),
                requiresExternalProtection = false,
                vpnSocketProtector = vpnSocketProtector
            ).getOrThrow()
            // Without this wait, a process that dies right after launch would be reported as
            // started; 700 ms by default.
            delay(startupCheckMillis)
            check(bridge.isRunning()) { "wstunnel exited during startup." }
            logRepository.info("wstunnel ready")
            TransportStartResult(transportType = type)
        }.onFailure {
            // Runs on every failure, including those before bridge.start, so a half-started bridge
            // is cleaned up.
            stop()
            logRepository.error("wstunnel start failure", it)
        }

    override suspend fun stop() {
        bridge.stop()
    }

    override suspend fun isRunning(): Boolean = bridge.isRunning()

    private companion object {
        const val DEFAULT_STARTUP_CHECK_MILLIS = 700L
    }
}
