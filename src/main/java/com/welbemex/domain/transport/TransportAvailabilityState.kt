/*
 * Lists the outcomes a transport's availability check can have, and pairs each outcome with a
 * human-readable label for display.
 */
package com.welbemex.domain.transport

enum class TransportAvailabilityState(
    val displayName: String,
) {
    AVAILABLE("Available"),
    NOT_RETURNED_BY_SERVER("Not returned by server"),
    NATIVE_COMPONENT_MISSING("Native component missing"),
    UNSUPPORTED_ABI("Unsupported ABI"),
    UNSUPPORTED_ANDROID_VERSION("Unsupported Android version"),
    UNSUPPORTED_NETWORK("Unsupported network"),
    CONFIGURATION_INVALID("Configuration invalid"),
}
