/*
 * Contract for checking, starting, polling and stopping native component processes; start yields
 * the handle that stop and isRunning take.
 */
package com.welbemex.transport.native_

interface NativeTransportRuntime {
    fun checkAvailability(component: NativeComponent): NativeComponentAvailability
    suspend fun start(
        component: NativeComponent,
        arguments: List<String>,
        safeLogSink: (String) -> Unit,
    ): Result<NativeProcessHandle>
    suspend fun stop(handle: NativeProcessHandle)
    suspend fun isRunning(handle: NativeProcessHandle): Boolean
    suspend fun stopOrphans(): Int
}
