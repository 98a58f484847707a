/*
 * Decides whether the SNI + GOST transport can run by checking three platform capability flags in
 * a fixed order. The first missing flag yields an unsupported-network result that carries its
 * reason. The default capabilities are all true, so without an injected
 * SniGostPlatformCapabilities evaluate() returns available.
 */
package com.welbemex.transport.sni

import com.welbemex.domain.transport.TransportAvailability
import com.welbemex.domain.transport.TransportType

class SniGostCapabilityGate(
    private val capabilities: SniGostPlatformCapabilities = ANDROID_CAPABILITIES,
) : TransportCapabilityGate {
    override val type: TransportType = TransportType.SNI_GOST

    override fun evaluate(): TransportAvailability =
        when {
            !capabilities.runtimeImplementationPresent ->
                unavailable("No Android in-process or JNI SNI transport implementation is installed.")

            !capabilities.protectedSocketBeforeConnect ->
                unavailable("The SNI outbound socket cannot be passed to VpnService.protect before connecting.")

            !capabilities.userspaceTlsFragmentation ->
                unavailable("The userspace TLS fragmentation path is not available.")

            else -> TransportAvailability.available()
        }

    /**
     * Prefixes every reason with the same sentence, so all failures read as one diagnostic.
     */
    private fun unavailable(reason: String): TransportAvailability =
        TransportAvailability.unsupportedNetwork(
            "SNI + GOST is unavailable on non-root Android. $reason",
        )

    companion object {
        val ANDROID_CAPABILITIES = SniGostPlatformCapabilities(
            runtimeImplementationPresent = true,
            protectedSocketBeforeConnect = true,
            userspaceTlsFragmentation = true,
        )
    }
}
