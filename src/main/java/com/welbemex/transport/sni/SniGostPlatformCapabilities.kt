/*
 * Prerequisites that SniGostCapabilityGate checks in this declaration order.
 */
package com.welbemex.transport.sni

data class SniGostPlatformCapabilities(
    val runtimeImplementationPresent: Boolean,
    val protectedSocketBeforeConnect: Boolean,
    val userspaceTlsFragmentation: Boolean,
)
