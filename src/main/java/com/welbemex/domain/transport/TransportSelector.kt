/*
 * Chooses which transport configs to try, but only the imitation STUN config can be returned,
 * whatever the preference or last-working type.
 */
package com.welbemex.domain.transport

class TransportSelector {
    fun selectCandidates(
        preference: TransportPreference,
        configs: Map<TransportType, TransportConfig>,
        availability: Map<TransportType, TransportAvailability>,
        lastWorking: TransportType?
    ): List<TransportConfig> {
        val fixed = TransportType.IMITATION_STUN
        // Empty when STUN has no config, or its availability is missing or false.
        return listOfNotNull(
            configs[fixed]
                ?.takeIf { availability[fixed]?.isAvailable == true }
        )
    }

    companion object {
        val DEFAULT_ORDER = listOf(
            TransportType.IMITATION_STUN
        )
    }
}
