/*
 * Measures connection quality by pinging a fixed list of regional addresses in parallel and then
 * timing one HTTP download, and combines both into a ConnectionQualityResult. measure waits a
 * short settle delay, starts one probeRoute per target on the IO dispatcher and waits for all of
 * them. Only then does it run measureDownload, so the download never overlaps the pings. Each
 * probe runs the system ping binary and parses reply times from its text output, and a failure
 * yields zero samples instead of an exception.
 */
package com.welbemex.domain.benchmark

import android.os.SystemClock
import java.io.IOException
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

class ConnectionQualityProbe {
    @Suppress("MagicNumber")
    suspend fun measure(): ConnectionQualityResult {
        // Brief pause before the probes start.
        delay(SETTLE_MILLIS)

        // awaitAll keeps the results in the same order as GAME_TARGETS, whatever order the probes
        // finish in.
        val gameRoutes = coroutineScope {
            GAME_TARGETS.map { target ->
                async(Dispatchers.IO) { probeRoute(target) }
            }.awaitAll()
        }
        val download = measureDownload()
        return ConnectionQualityResult.create(gameRoutes, download)
    }

    internal suspend fun probeRoute(target: GameRouteTarget): GameRouteResult =
        withContext(Dispatchers.IO) {
            // A failed process start, an I/O error or the timeout all become an empty list, so an
            // unreachable host is reported as 100% loss instead of aborting the whole measurement.
            val rttsMillis = runCatching {
                withTimeout(PING_PROCESS_TIMEOUT_MILLIS) {
                    val process = ProcessBuilder(
                        "/system/bin/ping",
                        "-n",
                        "-c",
                        PING_SAMPLE_COUNT.toString(),
                        "-i",
                        PING_INTERVAL_SECONDS,
                        "-W",
                        PING_REPLY_TIMEOUT_SECONDS,
                        target.address,
                    ).redirectErrorStream(true).start()
                    try {
                        val output = process.inputStream.bufferedReader().use { it.readText() }
                        // The output stream has already ended here, so this only gives the process
                        // a bounded moment to exit; the finally block kills it if it is still
                        // running.
                        process.waitFor(1, TimeUnit.SECONDS)
                        // Group 1 captures the number in lines such as "time=12.3 ms" or "time<1
                        // ms", and take caps the list at the requested sample count.
                        PING_TIME_PATTERN.findAll(output)
                            .mapNotNull { it.groupValues[1].toDoubleOrNull() }
                            .take(PING_SAMPLE_COUNT)
                            .toList()
                    } finally {
                        if (process.isAlive) process.destroyForcibly()
                    }
                }
            }.getOrDefault(emptyList())

            // Jitter is the mean absolute change between consecutive round trips, e.g. [10, 14,
            // 12] gives differences 4 and 2, so 3.0; with fewer than two samples it is 0.0.
            val jitterMillis = if (rttsMillis.size > 1) {
                rttsMillis.zipWithNext { first, second -> abs(second - first) }.average()
            } else {
                0.0
            }
            // Loss is derived from missing replies, e.g. 3 of 5 replies gives 100 * 2 / 5 = 40.0;
            // average, minimum and maximum are null when no reply arrived.
            GameRouteResult(
                region = target.region,
                address = target.address,
                successfulSamples = rttsMillis.size,
                totalSamples = PING_SAMPLE_COUNT,
                lossPercent = 100.0 * (PING_SAMPLE_COUNT - rttsMillis.size) /
                    PING_SAMPLE_COUNT,
                averageMillis = rttsMillis.takeIf { it.isNotEmpty() }?.average(),
                minimumMillis = rttsMillis.minOrNull(),
                maximumMillis = rttsMillis.maxOrNull(),
                jitterMillis = jitterMillis,
                roundTripTimesMillis = rttsMillis,
            )
        }

    @Suppress("MagicNumber")
    private suspend fun measureDownload(): DownloadResult = withContext(Dispatchers.IO) {
        var connection: HttpURLConnection? = null
        try {
            // NO_PROXY makes the request bypass any configured proxy, and the cache settings below
            // stop a stored copy from being used instead of a fresh transfer.
            connection = (URL(DOWNLOAD_URL).openConnection(Proxy.NO_PROXY) as HttpURLConnection)
                .apply {
                    connectTimeout = DOWNLOAD_CONNECT_TIMEOUT_MILLIS
                    readTimeout = DOWNLOAD_READ_TIMEOUT_MILLIS
                    useCaches = false
                    setRequestProperty("Cache-Control", "no-cache")
                    setRequestProperty("User-Agent", "TNL-Android/0.8.5")
                }

            // The timer starts before inputStream is opened, so connection setup and response
            // headers count toward the elapsed time.
            val startNanos = SystemClock.elapsedRealtimeNanos()
            var bytes = 0L
            connection.inputStream.use { stream ->
                val buffer = ByteArray(32 * 1024)
                while (true) {
                    val read = stream.read(buffer)
                    if (read < 0) break
                    bytes += read.toLong()
                }
            }
            val elapsedMillis = (SystemClock.elapsedRealtimeNanos() - startNanos) / 1_000_000.0
            // Rejecting zero bytes or zero elapsed time avoids a division by zero in the
            // throughput formula.
            if (bytes <= 0L || elapsedMillis <= 0.0) {
                DownloadResult.Failed
            } else {
                DownloadResult(
                    succeeded = true,
                    downloadedBytes = bytes,
                    durationMillis = elapsedMillis,
                    megabitsPerSecond = bytes * 8.0 / (elapsedMillis / 1000.0) / 1_000_000.0,
                )
            }
        } catch (error: IOException) {
            // Connect and read timeouts surface as IOException subclasses and end up here.
            DownloadResult.Failed
        } finally {
            connection?.disconnect()
        }
    }

    companion object {
        val GAME_TARGETS = listOf(
            GameRouteTarget("Amsterdam", "155.133.248.36"),
            GameRouteTarget("Frankfurt", "155.133.226.68"),
            GameRouteTarget("London", "162.254.196.66"),
            GameRouteTarget("Paris", "185.25.182.18"),
            GameRouteTarget("Stockholm", "162.254.198.41"),
            GameRouteTarget("Vienna", "146.66.155.66"),
            GameRouteTarget("Warsaw", "155.133.230.98"),
            GameRouteTarget("Madrid", "155.133.246.34"),
            GameRouteTarget("EU 1", "185.60.112.157"),
            GameRouteTarget("EU 2", "185.60.112.158"),
        )

        /**
         * Five samples 0.2 s apart with a 2 s reply wait each; PING_PROCESS_TIMEOUT_MILLIS bounds
         * the whole ping run.
         */
        const val PING_SAMPLE_COUNT = 5
        const val PING_INTERVAL_SECONDS = "0.2"
        const val PING_REPLY_TIMEOUT_SECONDS = "2"
        const val PING_PROCESS_TIMEOUT_MILLIS = 12_000L
        const val DOWNLOAD_URL = "https://speed.cloudflare.com/__down?bytes=524288"
        const val DOWNLOAD_SIZE_BYTES = 512 * 1024
        const val SETTLE_MILLIS = 350L
        const val DOWNLOAD_CONNECT_TIMEOUT_MILLIS = 3_000
        const val DOWNLOAD_READ_TIMEOUT_MILLIS = 8_000
        val PING_TIME_PATTERN = Regex("""time[=<]([\d.]+)\s*ms""")
    }
}
