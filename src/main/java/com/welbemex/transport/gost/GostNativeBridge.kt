/*
 * Runs the GOST native component through the shared runtime, holding the handle of the process it
 * started. start sends every output line to the log with a GOST prefix and keeps the handle only
 * when the runtime reports success. stop clears and stops that handle, and isRunning asks the
 * runtime about it, answering false when none is held.
 */
package com.welbemex.transport.gost

import com.welbemex.domain.logs.LogRepository
import com.welbemex.domain.transport.TransportAvailability
import com.welbemex.transport.native_.NativeComponent
import com.welbemex.transport.native_.NativeProcessHandle
import com.welbemex.transport.native_.NativeTransportRuntime
import com.welbemex.transport.native_.toTransportAvailability

class GostNativeBridge(
    private val runtime: NativeTransportRuntime,
    private val logRepository: LogRepository,
) : GostBridge {
    private var handle: NativeProcessHandle? = null

    override fun componentAvailability(): TransportAvailability =
        runtime.checkAvailability(COMPONENT).toTransportAvailability()

    override suspend fun start(arguments: List<String>): Result<Unit> =
        runtime.start(COMPONENT, arguments) { line ->
            logRepository.info("GOST: $line")
        }.map { startedHandle ->
            handle = startedHandle
        }

    override suspend fun stop() {
        val current = handle
        // Clearing first means a repeated stop does nothing and isRunning turns false at once.
        handle = null
        if (current != null) {
            runtime.stop(current)
        }
    }

    override suspend fun isRunning(): Boolean = handle?.let { runtime.isRunning(it) } ?: false

    companion object {
        val COMPONENT = NativeComponent(
            id = "gost",
            displayName = "GOST",
            libraryFileName = "libgost.so",
        )
    }
}
