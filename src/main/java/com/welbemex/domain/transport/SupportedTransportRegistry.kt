package com.welbemex.domain.transport

import com.welbemex.transport.sni.TransportCapabilityGate

/**
 * Builds the server-facing transport allowlist from transport support that the app can honor.
 * Runtime capability gates can remove a type whose evaluation reports it unavailable.
 */
class SupportedTransportRegistry(
    providers: List<TransportProvider>,
    capabilityGates: List<TransportCapabilityGate>,
) {
    private val providerTypes = providers.mapTo(mutableSetOf()) { it.type }
    /**
     * If two gates share a type, only the last one is kept.
     */
    private val gatesByType = capabilityGates.associateBy { it.type }

    /**
     * Output follows REQUEST_ORDER, not provider order. A type without a gate counts as available,
     * and gates are re-evaluated on every call.
     */
    fun wireNames(): List<String> = REQUEST_ORDER.mapNotNull { type ->
        type.takeIf { it in providerTypes && (gatesByType[it]?.evaluate()?.isAvailable ?: true) }?.wireName
    }

    companion object {
        val REQUEST_ORDER = listOf(
            TransportType.IMITATION_STUN,
        )
    }
}
