/*
 * Contract for a relay from a local port to a remote host and port, with an optional VPN socket
 * protector.
 */
package com.welbemex.transport.ghostunnel

import com.welbemex.transport.protection.VpnSocketProtector

interface ProtectedGhostunnelSocketRelay {
    val supportsProtectedSocket: Boolean
    suspend fun start(
        localPort: Int,
        remoteHost: String,
        remotePort: Int,
        vpnSocketProtector: VpnSocketProtector?,
    ): Result<Unit>
    suspend fun stop()
    suspend fun isRunning(): Boolean
}
