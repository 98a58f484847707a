/*
 * Keeps one benchmark result per transport type by replacing the stored entry with whichever
 * result ranks better.
 */
package com.welbemex.domain.vpn

object TunnelBenchmarkRanking {
    fun merge(
        results: List<TunnelBenchmarkResult>,
        candidate: TunnelBenchmarkResult,
    ): List<TunnelBenchmarkResult> {
        // Only the first stored entry of that type is compared: a success beats a failure, and a
        // new failure replaces an old one.
        val bestCandidate = results.firstOrNull { it.transportType == candidate.transportType }?.let { existing ->
            when {
                !existing.succeeded && candidate.succeeded -> candidate
                !existing.succeeded -> candidate
                !candidate.succeeded -> existing
                // Both succeeded here, so both times are non-null; the faster result wins and ties
                // keep the existing one, e.g. 120 ms vs 90 ms picks the candidate.
                requireNotNull(existing.responseTimeMillis) <= requireNotNull(candidate.responseTimeMillis) -> existing
                else -> candidate
            }
        } ?: candidate

        // Drops every entry of that type and appends the winner last, so the winner's position
        // changes.
        return results
            .filterNot { it.transportType == candidate.transportType }
            .plus(bestCandidate)
    }
}
