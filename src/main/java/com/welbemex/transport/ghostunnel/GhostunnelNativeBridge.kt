/*
 * Starts, stops and checks the Ghostunnel native component through the shared runtime, keeping the
 * handle of the process it started. start first checks socket-protection needs, then launches the
 * component, logging each output line with a prefix, and stores the handle only on success; stop
 * and isRunning act on that stored handle.
 */
package com.welbemex.transport.ghostunnel

import com.welbemex.domain.logs.LogRepository
import com.welbemex.domain.transport.TransportAvailability
import com.welbemex.transport.native_.NativeComponent
import com.welbemex.transport.native_.NativeProcessHandle
import com.welbemex.transport.native_.NativeTransportRuntime
import com.welbemex.transport.native_.toTransportAvailability
import com.welbemex.transport.protection.VpnSocketProtector

class GhostunnelNativeBridge(
    private val runtime: NativeTransportRuntime,
    private val logRepository: LogRepository,
) : GhostunnelBridge {
    /**
     * Set only by a successful start and cleared by stop; while null, isRunning answers false
     * without asking the runtime.
     */
    private var handle: NativeProcessHandle? = null

    override val supportsExternalSocketProtection: Boolean = false

    override fun componentAvailability(): TransportAvailability =
        runtime.checkAvailability(COMPONENT).toTransportAvailability()

    override suspend fun start(
        arguments: List<String>,
        requiresExternalProtection: Boolean,
        vpnSocketProtector: VpnSocketProtector,
    ): Result<Unit> {
        // Since support is fixed to false, any request needing external protection fails here,
        // before the protector's readiness is checked.
        if (requiresExternalProtection && !supportsExternalSocketProtection) {
            return Result.failure(IllegalStateException(SOCKET_PROTECTION_REASON))
        }
        if (requiresExternalProtection && !vpnSocketProtector.isReady) {
            return Result.failure(IllegalStateException("The Android VPN socket protector is not ready."))
        }
        return runtime.start(COMPONENT, arguments) { line ->
            logRepository.info("Ghostunnel: $line")
        }.map { startedHandle ->
            handle = startedHandle
        }
    }

    override suspend fun stop() {
        val current = handle
        // Cleared before stopping, so a repeated stop does nothing.
        handle = null
        if (current != null) {
            runtime.stop(current)
        }
    }

    override suspend fun isRunning(): Boolean = handle?.let { runtime.isRunning(it) } ?: false

    companion object {
        const val SOCKET_PROTECTION_REASON =
            "Ghostunnel requires an Android JNI socket callback so its external socket can be protected."
        val COMPONENT = NativeComponent(
            id = "ghostunnel",
            displayName = "Ghostunnel",
            libraryFileName = "libghostunnel.so",
        )
    }
}
