package com.welbemex.domain.transport

import com.welbemex.transport.protection.VpnSocketProtector

/**
 * One transport implementation, keyed by its type. It reports availability for a config, starts
 * with a socket protector and reports the outcome through a Result, and can be stopped and queried
 * for whether it is running.
 */
interface TransportProvider {
    val type: TransportType

    suspend fun checkAvailability(
        config: TransportConfig,
    ): TransportAvailability

    suspend fun start(
        config: TransportConfig,
        vpnSocketProtector: VpnSocketProtector,
    ): Result<TransportStartResult>

    suspend fun stop()

    suspend fun isRunning(): Boolean
}
