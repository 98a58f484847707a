/*
 * Holds one benchmark result record of run, server, phase, ordinal, transport, outcome, with
 * stability, score and error optional and null when not supplied.
 */
package com.welbemex.domain.benchmark

import java.time.Instant

/**
 * timestampUtc defaults to Instant.now() at construction, so entries built without it take their
 * creation time.
 */
data class BenchmarkCsvEntry(
    val timestampUtc: Instant = Instant.now(),
    val runId: String,
    val server: String,
    val phase: String,
    val ordinal: Int,
    val transportType: String,
    val displayName: String,
    val outcome: String,
    val stability: ConnectionQualityResult? = null,
    val benchmarkScore: Double? = null,
    val error: String? = null,
)
