/*
 * Suspending lifecycle for a relay from a local port to a remote host through one SNI candidate,
 * using the given protector for its outbound sockets.
 */
package com.welbemex.transport.sni

import com.welbemex.domain.transport.SniCandidateConfig
import com.welbemex.transport.protection.VpnSocketProtector

interface SniProtectedRelay {
    val supportsProtectedSockets: Boolean

    suspend fun isRunning(): Boolean

    suspend fun start(
        localPort: Int,
        remoteHost: String,
        remotePort: Int,
        candidate: SniCandidateConfig,
        vpnSocketProtector: VpnSocketProtector,
    ): Result<Unit>

    suspend fun stop()
}
