/*
 * Combines per-route latency probes and a download test into one verdict. create pools counts and
 * round-trip times into loss, percentiles and jitter, then decides reachability, and scores only
 * when reachable.
 */
package com.welbemex.domain.benchmark

import kotlin.math.ceil
import kotlin.math.max

data class ConnectionQualityResult(
    val gameRoutesReachable: Boolean,
    val reachableTargets: Int,
    val totalTargets: Int,
    val successfulSamples: Int,
    val totalSamples: Int,
    val lossPercent: Double,
    val averageMillis: Double?,
    val medianMillis: Double?,
    val p95Millis: Double?,
    val jitterMillis: Double,
    val download: DownloadResult,
    val score: Double?,
    val routes: List<GameRouteResult>
) {
    companion object {
        fun create(routes: List<GameRouteResult>, download: DownloadResult): ConnectionQualityResult {
            // A route counts as reachable once any one of its samples succeeded.
            val reachableTargets = routes.count { it.successfulSamples > 0 }
            val totalSamples = routes.sumOf { it.totalSamples }
            val successfulSamples = routes.sumOf { it.successfulSamples }
            // Loss is taken over pooled samples, so routes with more samples weigh more.
            val lossPercent = if (totalSamples > 0) {
                ((totalSamples - successfulSamples) * 100.0) / totalSamples
            } else {
                // With no samples at all, loss is reported as total.
                100.0
            }
            // Times from all routes are pooled and sorted once, because percentile indexes into a
            // sorted list.
            val samples = routes.flatMap { it.roundTripTimesMillis }.sorted()
            val averageMillis = samples.takeIf { it.isNotEmpty() }?.average()
            val medianMillis = percentile(samples, 0.50)
            val p95Millis = percentile(samples, 0.95)
            // Jitter averages only routes with at least two successes; if none qualify it is 0.0,
            // not null.
            val jitterMillis = routes
                .filter { it.successfulSamples > 1 }
                .map { it.jitterMillis }
                .takeIf { it.isNotEmpty() }
                ?.average() ?: 0.0
            // At least half the routes, rounded up, must answer: 5 routes need 3; with no routes
            // max forces 1, so the result is unreachable.
            val gameRoutesReachable = reachableTargets >= max(1, (routes.size + 1) / 2)

            // Sum of latency, jitter, tail spread, loss and download speed penalties.
            val score = if (gameRoutesReachable && averageMillis != null && medianMillis != null && p95Millis != null) {
                // 100 over the speed, with the speed floored at 0.1 Mbps and the penalty capped at
                // 500: 20 Mbps gives 5.0.
                val downloadPenalty = if (download.succeeded) {
                    (100.0 / max(download.megabitsPerSecond, 0.1)).coerceIn(0.0, 500.0)
                } else {
                    // A failed download costs more than any successful one can.
                    600.0
                }
                averageMillis +
                    (2.0 * jitterMillis) +
                    max(0.0, p95Millis - medianMillis) +
                    (8.0 * lossPercent) +
                    downloadPenalty
            } else {
                null
            }

            return ConnectionQualityResult(
                gameRoutesReachable = gameRoutesReachable,
                reachableTargets = reachableTargets,
                totalTargets = routes.size,
                successfulSamples = successfulSamples,
                totalSamples = totalSamples,
                lossPercent = lossPercent,
                averageMillis = averageMillis,
                medianMillis = medianMillis,
                p95Millis = p95Millis,
                jitterMillis = jitterMillis,
                download = download,
                score = score,
                routes = routes,
            )
        }

        private fun percentile(sorted: List<Double>, fraction: Double): Double? {
            if (sorted.isEmpty()) return null
            // Nearest-rank index: with 10 samples, 0.95 gives ceil(9.5)-1 = 9 and 0.50 gives
            // ceil(5.0)-1 = 4.
            val index = (ceil(fraction * sorted.size).toInt() - 1).coerceIn(0, sorted.lastIndex)
            return sorted[index]
        }
    }
}
