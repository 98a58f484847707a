/*
 * Holds the connect port, per-attempt timeout in milliseconds, and the SNI candidates.
 */
package com.welbemex.domain.transport

data class SniClientConfig(
    val connectPort: Int,
    val attemptTimeoutMillis: Long,
    val candidates: List<SniCandidateConfig>
)
