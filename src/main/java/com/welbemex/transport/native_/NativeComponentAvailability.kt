/*
 * Outcome of a native component check: Available with an ABI, or one of three failure kinds that
 * carry a reason.
 */
package com.welbemex.transport.native_

sealed interface NativeComponentAvailability {
    data class Available(val abi: String) : NativeComponentAvailability
    data class Missing(val reason: String) : NativeComponentAvailability
    data class UnsupportedAbi(val reason: String) : NativeComponentAvailability
    data class UnsupportedAndroidVersion(val reason: String) : NativeComponentAvailability
}
