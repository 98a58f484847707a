/*
 * Holds one download test's outcome; Failed is a shared instance for an unsuccessful test.
 */
package com.welbemex.domain.benchmark

data class DownloadResult(
    val succeeded: Boolean,
    val downloadedBytes: Long,
    val durationMillis: Double,
    val megabitsPerSecond: Double,
) {
    companion object {
        val Failed = DownloadResult(false, 0L, 0.0, 0.0)
    }
}
