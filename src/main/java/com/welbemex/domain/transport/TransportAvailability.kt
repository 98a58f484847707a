/*
 * Pairs an availability state with an optional reason, and companion factories build each state;
 * only AVAILABLE counts as usable.
 */
package com.welbemex.domain.transport

data class TransportAvailability(
    val state: TransportAvailabilityState,
    val reason: String? = null,
) {
    val isAvailable: Boolean
        get() = state == TransportAvailabilityState.AVAILABLE

    /**
     * Uses the reason if it is not blank, else the state's display name; for example, a reason of
     * "  " falls back to displayName.
     */
    val description: String
        get() = reason?.takeIf(String::isNotBlank) ?: state.displayName

    companion object {
        fun available() = TransportAvailability(TransportAvailabilityState.AVAILABLE)
        /**
         * Only this factory and available() allow a null reason; the others require one.
         */
        fun notReturned(reason: String? = null) = TransportAvailability(TransportAvailabilityState.NOT_RETURNED_BY_SERVER, reason)
        fun nativeMissing(reason: String) = TransportAvailability(TransportAvailabilityState.NATIVE_COMPONENT_MISSING, reason)
        fun unsupportedAbi(reason: String) = TransportAvailability(TransportAvailabilityState.UNSUPPORTED_ABI, reason)
        fun unsupportedAndroid(reason: String) = TransportAvailability(TransportAvailabilityState.UNSUPPORTED_ANDROID_VERSION, reason)
        fun unsupportedNetwork(reason: String) = TransportAvailability(TransportAvailabilityState.UNSUPPORTED_NETWORK, reason)
        fun invalid(reason: String) = TransportAvailability(TransportAvailabilityState.CONFIGURATION_INVALID, reason)
    }
}
