/*
 * Groups parsed configs by type, a string for each invalid type, and the returned types.
 */
package com.welbemex.domain.transport

data class ParsedTransportResponse(
    val configs: Map<TransportType, TransportConfig>,
    val invalid: Map<TransportType, String>,
    val returnedTypes: Set<TransportType>
)
