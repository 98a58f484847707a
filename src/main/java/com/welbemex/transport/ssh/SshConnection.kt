/*
 * Declares the lifecycle of an SSH tunnel: connecting with a local port forward through a socket
 * protector, removing that forward, disconnecting, and reporting whether it runs.
 */
package com.welbemex.transport.ssh

import com.welbemex.domain.transport.SshClientConfig
import com.welbemex.transport.protection.VpnSocketProtector

interface SshConnection {
    suspend fun connect(
        config: SshClientConfig,
        localPort: Int,
        vpnSocketProtector: VpnSocketProtector,
    ): Result<Unit>
    suspend fun removeLocalForwarding()
    suspend fun disconnect()
    val supportsProtectedSocket: Boolean
    fun closeProtectedSocket()
    suspend fun isRunning(): Boolean
}
