/*
 * Runs wstunnel as a native process through the shared runtime and keeps one process handle. start
 * fails when the caller needs external socket protection, which this bridge reports it lacks.
 * Otherwise it launches the process, forwards each output line to the log repository, and stores
 * the handle only on success. stop and isRunning work on that stored handle.
 */
package com.welbemex.transport.wstunnel

import com.welbemex.domain.logs.LogRepository
import com.welbemex.domain.transport.TransportAvailability
import com.welbemex.domain.transport.WstunnelTransportConfig
import com.welbemex.transport.native_.NativeComponent
import com.welbemex.transport.native_.NativeProcessHandle
import com.welbemex.transport.native_.NativeTransportRuntime
import com.welbemex.transport.native_.toTransportAvailability
import com.welbemex.transport.protection.VpnSocketProtector

class WstunnelNativeBridge(
    private val runtime: NativeTransportRuntime,
    private val logRepository: LogRepository,
) : WstunnelBridge {
    /**
     * Set by a successful start and cleared by stop; while it is null, isRunning returns false.
     */
    private var handle: NativeProcessHandle? = null
    // The bundled standalone binary cannot expose its outbound socket to VpnService.protect.
    override val supportsExternalSocketProtection: Boolean = false

    override fun componentAvailability(): TransportAvailability =
        runtime.checkAvailability(COMPONENT).toTransportAvailability()

    override suspend fun start(
        config: WstunnelTransportConfig,
        arguments: List<String>,
        requiresExternalProtection: Boolean,
        vpnSocketProtector: VpnSocketProtector,
    ): Result<Unit> {
        // Since supportsExternalSocketProtection is false, every start with
        // requiresExternalProtection true fails here before the runtime is touched.
        if (requiresExternalProtection && !supportsExternalSocketProtection) {
            return Result.failure(IllegalStateException(SOCKET_PROTECTION_REASON))
        }
        if (requiresExternalProtection && !vpnSocketProtector.isReady) {
            return Result.failure(IllegalStateException("The Android VPN socket protector is not ready."))
        }
        // On failure the runtime's error is passed through unchanged and handle keeps its previous
        // value.
        return runtime
            .start(COMPONENT, arguments) { line ->
                // The upgrade path prefix is masked in logged output lines.
                logRepository.info("wstunnel: ${config.httpUpgradePathPrefix?.let { line.replace(it, "[redacted]") } ?: line}")
            }
            .fold(
                onSuccess = {
                    handle = it
                    Result.success(Unit)
                },
                onFailure = { Result.failure(it) },
            )
    }

    override suspend fun stop() {
        // The handle is cleared before stopping, so isRunning reports false even while
        // runtime.stop is still suspended.
        val current = handle
        handle = null
        if (current != null) {
            runtime.stop(current)
        }
    }

    override suspend fun isRunning(): Boolean =
        handle?.let { runtime.isRunning(it) } ?: false

    companion object {
        val COMPONENT = NativeComponent(
            id = "wstunnel",
            displayName = "wstunnel",
            libraryFileName = "libwstunnel.so",
        )
        const val SOCKET_PROTECTION_REASON =
            "The bundled standalone wstunnel cannot expose its outbound socket to " +
            "VpnService.protect; an Android JNI socket callback is required."
    }
}
