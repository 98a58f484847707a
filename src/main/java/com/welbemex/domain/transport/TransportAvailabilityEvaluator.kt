/*
 * Builds an availability verdict for every TransportType entry from a parsed server response, the
 * installed providers and optional capability gates. Each type passes through a fixed chain of
 * checks, and the first check that fails decides the result. Only a type that passes all of them
 * is handed to its provider's checkAvailability, together with its parsed config.
 */
package com.welbemex.domain.transport

import com.welbemex.transport.sni.TransportCapabilityGate

class TransportAvailabilityEvaluator(
    providers: List<TransportProvider>,
    capabilityGates: List<TransportCapabilityGate> = emptyList(),
) {
    private val providersByType = providers.associateBy { it.type }
    private val gatesByType = capabilityGates.associateBy { it.type }

    suspend fun evaluate(parsed: ParsedTransportResponse): Map<TransportType, TransportAvailability> {
        return buildMap {
            for (type in TransportType.entries) {
                // The gate runs for every gated type before the checks, even when an earlier
                // branch decides that type's result.
                val capabilityAvailability = gatesByType[type]?.evaluate()

                val availability = when {
                    type !in parsed.returnedTypes ->
                        TransportAvailability.notReturned()

                    // Checked before the config lookup, so the parser's own reason is kept instead
                    // of the generic message below.
                    parsed.invalid[type] != null ->
                        TransportAvailability.invalid(parsed.invalid.getValue(type))

                    parsed.configs[type] == null ->
                        TransportAvailability.invalid("Transport configuration is invalid.")

                    // Only an explicit unavailable gate result decides here; with no gate, or an
                    // available result, the type falls through to the provider.
                    capabilityAvailability?.isAvailable == false ->
                        capabilityAvailability

                    providersByType[type] == null ->
                        TransportAvailability.nativeMissing(
                            "No Android provider is installed for ${type.displayName}.",
                        )

                    else ->
                        providersByType.getValue(type).checkAvailability(
                            parsed.configs.getValue(type),
                        )
                }

                put(type, availability)
            }
        }
    }
}
