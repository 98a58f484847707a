/*
 * Holds one route's probe outcome; ConnectionQualityResult.create pools its counts, round-trip
 * times and jitter.
 */
package com.welbemex.domain.benchmark

data class GameRouteResult(
    val region: String,
    val address: String,
    val successfulSamples: Int,
    val totalSamples: Int,
    val lossPercent: Double,
    val averageMillis: Double?,
    val minimumMillis: Double?,
    val maximumMillis: Double?,
    val jitterMillis: Double,
    val roundTripTimesMillis: List<Double>,
)
