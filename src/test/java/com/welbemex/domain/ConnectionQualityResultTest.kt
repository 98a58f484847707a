/*
 * Checks how ConnectionQualityResult.create combines per-route ping results and a DownloadResult
 * into reachability, overall loss, percentiles, jitter and a penalty score. The route helper
 * builds each GameRouteResult from a list of round-trip times. The shared fast download supplies
 * the smallest download penalty. Each test works the expected numbers through by hand.
 */
package com.welbemex.domain

import com.welbemex.domain.benchmark.ConnectionQualityResult
import com.welbemex.domain.benchmark.DownloadResult
import com.welbemex.domain.benchmark.GameRouteResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ConnectionQualityResultTest {
    /**
     * Builds a route that sent 5 pings and got one answer per given rtt, with loss as the
     * unanswered share: route(20.0) has 80% loss, and route() has 100% loss and no average.
     */
    private fun route(vararg rtts: Double, jitter: Double = 0.0) = GameRouteResult(
        "R", "192.0.2.1", rtts.size, 5, 100.0 * (5 - rtts.size) / 5, rtts.average().takeIf { rtts.isNotEmpty() },
        rtts.minOrNull(), rtts.maxOrNull(), jitter, rtts.toList(),
    )

    private val fast = DownloadResult(true, 524_288, 400.0, 10.0)

    @Test
    fun halfTheRoutesRoundedUpMustAnswerForAScore() {
        // Only two of five routes answer, below the three needed, so there is no score. Loss
        // counts pings rather than routes: 23 lost of 25 sent gives 92%.
        val unreachable = ConnectionQualityResult.create(listOf(route(20.0), route(30.0), route(), route(), route()), fast)
        assertFalse(unreachable.gameRoutesReachable)
        assertNull(unreachable.score)
        assertEquals(92.0, unreachable.lossPercent, 0.001)

        val reachable = ConnectionQualityResult.create(listOf(route(20.0), route(30.0), route(40.0), route(), route()), fast)
        assertTrue(reachable.gameRoutesReachable)
        assertEquals(3, reachable.reachableTargets)
        // An empty route list also gives no score, and its loss is taken as 100%.
        assertNull(ConnectionQualityResult.create(emptyList(), fast).score)
        assertEquals(100.0, ConnectionQualityResult.create(emptyList(), fast).lossPercent, 0.0)
    }

    @Test
    fun theScoreAddsLatencyJitterTailLossAndDownloadPenalties() {
        // The pooled pings are 10, 20, 20, 30, 40 and 100, giving median 20 and p95 100. The
        // reported jitter is 5 even though the second route's jitter is 50. Loss is 4 lost of 10
        // sent, which is 40%.
        val routes = listOf(route(10.0, 20.0, 30.0, 40.0, 100.0, jitter = 5.0), route(20.0, jitter = 50.0))
        val result = ConnectionQualityResult.create(routes, fast)
        assertEquals(20.0, result.medianMillis!!, 0.0)
        assertEquals(100.0, result.p95Millis!!, 0.0)
        assertEquals(5.0, result.jitterMillis, 0.0)
        val average = listOf(10.0, 20.0, 30.0, 40.0, 100.0, 20.0).average()
        val loss = 40.0
        // The score is the mean 36.67 + 2 × jitter 10 + tail (p95 − median) 80 + 8 × loss 320 + a
        // download penalty, about 456.67 here. A fast download adds 10, a failed one 600 and a
        // slow one 500.
        assertEquals(average + 2 * 5.0 + 80.0 + 8 * loss + 10.0, result.score!!, 0.001)
        assertEquals(average + 2 * 5.0 + 80.0 + 8 * loss + 600.0, ConnectionQualityResult.create(routes, DownloadResult.Failed).score!!, 0.001)
        val slow = DownloadResult(true, 1, 1000.0, 0.01)
        assertEquals(average + 2 * 5.0 + 80.0 + 8 * loss + 500.0, ConnectionQualityResult.create(routes, slow).score!!, 0.001)
    }
}
