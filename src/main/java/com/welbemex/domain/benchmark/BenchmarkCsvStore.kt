/*
 * Stores benchmark results as CSV in app-private storage. Each appended entry goes both to one
 * cumulative history file and to a per-run file in a pending subdirectory. Callers append entries,
 * read queued runs with pending(), and call markUploaded to delete a run's pending file once it
 * has been sent. One Mutex serialises every append, read and delete on the IO dispatcher, so
 * within one instance a read cannot see a run file partway through an append.
 */
package com.welbemex.domain.benchmark

import android.content.Context
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class BenchmarkCsvStore(context: Context) {
    private val directory = context.filesDir.resolve("benchmarks")
    private val pendingDirectory = directory.resolve("pending")
    private val historyFile = directory.resolve("game-benchmark-results.csv")
    /**
     * Shared by all three public operations, so rows from concurrent appends cannot interleave
     * within a file.
     */
    private val writeMutex = Mutex()

    suspend fun append(entry: BenchmarkCsvEntry) = withContext(Dispatchers.IO) {
        writeMutex.withLock {
            directory.mkdirs()
            pendingDirectory.mkdirs()
            // The pending path is resolved before either write, so an invalid run id throws before
            // anything reaches the history file.
            val pendingFile = pendingFile(entry.runId)
            // History is written first. If the pending write then fails, the rows stay in history
            // but the run is not queued for upload.
            appendFile(historyFile, entry)
            appendFile(pendingFile, entry)
        }
    }

    suspend fun pending(): List<PendingBenchmarkCsv> = withContext(Dispatchers.IO) {
        writeMutex.withLock {
            pendingDirectory.mkdirs()
            // listFiles returns null when the directory cannot be listed, and orEmpty turns that
            // into an empty result. Runs are returned oldest-modified first.
            pendingDirectory.listFiles()
                .orEmpty()
                .filter { file -> file.isFile && file.extension == "csv" }
                .sortedBy { file -> file.lastModified() }
                .mapNotNull { file ->
                    runCatching {
                        PendingBenchmarkCsv(
                            runId = file.nameWithoutExtension,
                            csv = file.readText(Charsets.UTF_8),
                        )
                    }.getOrNull()
                }
        }
    }

    suspend fun markUploaded(runId: String) = withContext(Dispatchers.IO) {
        writeMutex.withLock {
            val file = pendingFile(runId)
            // A missing file counts as already removed, so repeating the call is harmless. Only a
            // failed delete of an existing file throws IllegalStateException.
            if (file.exists() && !file.delete()) {
                error("Unable to remove uploaded benchmark data.")
            }
        }
    }

    private fun appendFile(file: File, entry: BenchmarkCsvEntry) {
        // The header is written only for a new or empty file. The history file therefore keeps a
        // single header across many appends, while each pending file starts with its own.
        val writeHeader = !file.exists() || file.length() == 0L
        file.parentFile?.mkdirs()
        // Opens in append mode with an 8 KiB buffer; use flushes and closes the writer even if a
        // write throws.
        BufferedWriter(
            OutputStreamWriter(FileOutputStream(file, true), Charsets.UTF_8),
            8 * 1024,
        ).use { writer ->
            if (writeHeader) writer.append(HEADER).append('\n')
            formatRows(entry).forEach { row -> writer.append(row).append('\n') }
        }
    }

    private fun formatRows(entry: BenchmarkCsvEntry): List<String> {
        val stability = entry.stability
        // Without route results a single row is still written, with the route columns left empty.
        val routes = stability?.routes?.takeIf { it.isNotEmpty() } ?: listOf(null)
        // Each route gives one row that repeats the entry and overall stability columns. For
        // example, three routes give three rows sharing one run_id, and route round-trip samples
        // are joined with '|' so they stay in a single cell.
        return routes.map { route ->
            listOf(
                entry.timestampUtc.toString(),
                entry.runId,
                entry.server,
                entry.phase,
                entry.ordinal.toString(),
                entry.transportType,
                entry.displayName,
                entry.outcome,
                route?.region.orEmpty(),
                route?.address.orEmpty(),
                route?.successfulSamples.format(),
                route?.totalSamples.format(),
                route?.lossPercent.format(),
                route?.averageMillis.format(),
                route?.minimumMillis.format(),
                route?.maximumMillis.format(),
                route?.jitterMillis.format(),
                route?.roundTripTimesMillis?.joinToString("|") { value -> value.format() }.orEmpty(),
                stability?.reachableTargets.format(),
                stability?.totalTargets.format(),
                stability?.successfulSamples.format(),
                stability?.totalSamples.format(),
                stability?.lossPercent.format(),
                stability?.averageMillis.format(),
                stability?.medianMillis.format(),
                stability?.p95Millis.format(),
                stability?.jitterMillis.format(),
                stability?.download?.succeeded?.toString().orEmpty(),
                stability?.download?.megabitsPerSecond.format(),
                stability?.download?.downloadedBytes.format(),
                stability?.download?.durationMillis.format(),
                entry.benchmarkScore.format(),
                stability?.score.format(),
                entry.error.orEmpty(),
            ).joinToString(",") { value -> value.escape() }
        }
    }

    /**
     * Null values and non-finite floating-point values become empty cells, and other number types
     * use toString.
     */
    private fun Number?.format(): String = when (this) {
        null -> ""
        is Double -> if (isFinite()) "".format(Locale.ROOT, this).trimEnd('0') else ""
        is Float -> if (isFinite()) "".format(Locale.ROOT, this).trimEnd('0') else ""
        else -> toString()
    }

    /**
     * Quotes a field only when it contains a comma, quote or line break, doubling inner quotes:
     * a"b,c becomes "a""b,c".
     */
    private fun String.escape(): String =
        if (any { character -> character == ',' || character == '"' || character == '\r' || character == '\n' }) {
            "\"${replace("\"", "\"\"")}\""
        } else {
            this
        }

    private fun pendingFile(runId: String): File {
        // require throws IllegalArgumentException before any path is built from the id.
        require(RUN_ID_PATTERN.matches(runId)) { "Invalid benchmark run id." }
        return pendingDirectory.resolve("$runId.csv")
    }

    companion object {
        /**
         * The column order must match the value list in formatRows; both have 34 columns.
         */
        const val HEADER =
            "timestamp_utc,run_id,server,phase,ordinal,transport_type,display_name,outcome," +
                "route_region,route_address,route_successful_samples,route_total_samples," +
                "route_loss_percent,route_average_ms,route_min_ms,route_max_ms,route_jitter_ms,route_rtt_samples_ms," +
                "reachable_targets,total_targets,successful_samples,total_samples,loss_percent," +
                "average_ms,median_ms,p95_ms,jitter_ms,download_succeeded,download_mbps," +
                "download_bytes,download_duration_ms,benchmark_score,measured_score,error"

        val RUN_ID_PATTERN = Regex("")

        private val RUN_ID_TIMESTAMP = DateTimeFormatter.ofPattern("")
            .withLocale(Locale.ROOT)
            .withZone(ZoneOffset.UTC)

        /**
         * Joins the current instant, formatted in UTC, to the first 8 hex characters of a random
         * UUID with its dashes removed.
         */
        fun createRunId(): String =
            "${RUN_ID_TIMESTAMP.format(Instant.now())}-${UUID.randomUUID().toString().replace("-", "").take(8)}"
    }
}
