/*
 * Records one benchmark outcome, where success means a response time is present, whatever error
 * holds.
 */
package com.welbemex.domain.vpn

import com.welbemex.domain.transport.TransportType

data class TunnelBenchmarkResult(
    val transportType: TransportType,
    val responseTimeMillis: Long? = null,
    val error: String? = null,
) {
    val succeeded: Boolean get() = responseTimeMillis != null
}
