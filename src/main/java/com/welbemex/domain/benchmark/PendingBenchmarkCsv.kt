/*
 * Pairs a benchmark run identifier with its CSV text held as one string.
 */
package com.welbemex.domain.benchmark

data class PendingBenchmarkCsv(
    val runId: String,
    val csv: String,
)
