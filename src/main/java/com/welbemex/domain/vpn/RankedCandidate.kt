/*
 * Pairs a transport configuration with a non-null quality result for ranking.
 */
package com.welbemex.domain.vpn

import com.welbemex.domain.benchmark.ConnectionQualityResult
import com.welbemex.domain.transport.TransportConfig

internal data class RankedCandidate(
    val config: TransportConfig,
    val quality: ConnectionQualityResult,
)
