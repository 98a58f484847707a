/*
 * Ties a started native Process to its component id; pid may be null.
 */
package com.welbemex.transport.native_

class NativeProcessHandle(
    val componentId: String,
    internal val process: Process,
    internal val pid: Long?,
)
