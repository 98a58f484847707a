/*
 * Contract for starting and stopping the Ghostunnel process with a list of arguments, optionally
 * protecting its sockets through the VPN protector.
 */
package com.welbemex.transport.ghostunnel

import com.welbemex.domain.transport.TransportAvailability
import com.welbemex.transport.protection.VpnSocketProtector

/** Bridges the Ghostunnel component to the app-side provider. */
interface GhostunnelBridge {
    val supportsExternalSocketProtection: Boolean
    fun componentAvailability(): TransportAvailability
    suspend fun isRunning(): Boolean
    /**
     * Failure is reported in the Result rather than thrown.
     */
    suspend fun start(arguments: List<String>, requiresExternalProtection: Boolean, vpnSocketProtector: VpnSocketProtector): Result<Unit>
    suspend fun stop()
}
