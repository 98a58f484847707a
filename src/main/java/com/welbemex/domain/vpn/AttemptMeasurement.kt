/*
 * Bundles transport metrics from one attempt with a quality result that may be absent.
 */
package com.welbemex.domain.vpn

import com.welbemex.domain.benchmark.ConnectionQualityResult
import com.welbemex.domain.transport.TransportMetrics

internal data class AttemptMeasurement(
    val metrics: TransportMetrics,
    val quality: ConnectionQualityResult?,
)
