/*
 * Merges a connect response's transport list and its single transport field into one list, keeping
 * only the first entry for each canonical wire name.
 */
package com.welbemex.domain.transport

import com.welbemex.data.api.TransportDto
import com.welbemex.data.api.VpnConnectResponse

object TransportResponseNormalizer {
    fun normalize(
        response: VpnConnectResponse,
    ): List<TransportDto> {
        val combined =
            (response.transports.orEmpty() + listOfNotNull(response.transport))

        val seen = HashSet<String>()
        val result = ArrayList<TransportDto>()

        for (transport in combined) {
            // An unrecognised type falls back to its trimmed, lowercased raw name, so " Custom "
            // and "custom" collide. List entries come before the single field, so a list entry
            // wins any tie.
            val wireName =
                TransportType.fromWireName(transport.type)?.wireName
                    ?: transport.type?.trim()?.lowercase().orEmpty()

            if (seen.add(wireName)) {
                result.add(transport)
            }
        }

        return result
    }
}
