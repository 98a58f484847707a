/*
 * Downloads an APK with OkHttp into a sibling '.part' file, resuming via an HTTP Range header when
 * that file exists, then moves it onto the destination. Sizes are checked against the expected
 * byte count before and after copying, and progress reaches the callback as a percentage.
 * cleanupOldDownloads prunes other .apk and .apk.part files.
 */
package com.welbemex.updates

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

internal class ApkDownloader(
    private val allowCleartext: Boolean,
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(2, TimeUnit.MINUTES)
        .build(),
) : ApkDownloadSource {
    override suspend fun download(
        url: String,
        destination: File,
        expectedSizeBytes: Long?,
        onProgress: (Int) -> Unit,
    ): File = withContext(Dispatchers.IO) {
        // Only https passes unless allowCleartext also admits http.
        require(url.startsWith("https://") || (allowCleartext && url.startsWith("http://"))) { "The update download URL must use HTTPS." }
        expectedSizeBytes?.let { require(it > 0L) { "The expected APK size is invalid." } }
        destination.parentFile?.mkdirs()
        val partial = File("${destination.absolutePath}.part")
        var downloaded = partial.length()
        // A partial longer than the expected size cannot be a prefix of it: expected 1000 with a
        // 1200-byte partial restarts at 0.
        if (expectedSizeBytes != null && downloaded > expectedSizeBytes) {
            partial.delete()
            downloaded = 0L
        }
        try {
            val request = Request.Builder().url(url).get().apply {
                if (downloaded > 0L) header("Range", "bytes=$downloaded-")
            }.build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) error("APK download failed: HTTP ${response.code()}.")
                // This is the URL after redirects, so an https link that redirects to http fails
                // unless cleartext is allowed.
                if (response.request().url().scheme() != "https" && !allowCleartext) error("The update download redirected to an insecure URL.")
                val body = response.body() ?: error("APK download returned an empty response.")
                val resumed = downloaded > 0L && response.code() == HTTP_PARTIAL_CONTENT
                // A non-206 reply to a Range request carries the whole file, so the stale partial
                // is dropped and counting restarts at 0.
                if (downloaded > 0L && !resumed) {
                    partial.delete()
                    downloaded = 0L
                }
                if (resumed) {
                    val range = response.header("Content-Range")
                    val start = range
                        ?.substringAfter("bytes ")
                        ?.substringBefore('-')
                        ?.toLongOrNull()
                    // 'bytes 500-999/1000' parses to 500, which must equal the bytes on disk or
                    // appending would misalign; a missing header gives null and fails.
                    check(start == downloaded) { "APK resume response has an invalid byte range." }
                }
                val responseBytes = body.contentLength().takeIf { it >= 0L }
                if (expectedSizeBytes != null && responseBytes != null) {
                    // Expected 1000 with 400 already on disk requires a 600-byte body.
                    check(responseBytes == expectedSizeBytes - downloaded) { "APK download size does not match metadata." }
                }
                // The expected size wins, else body length plus resumed bytes; with neither, only
                // the final 100 is reported.
                val totalBytes = expectedSizeBytes ?: responseBytes?.plus(downloaded)

                fun report() {
                    if (totalBytes != null && totalBytes > 0L) {
                        // 250 of 1000 bytes gives 25.
                        onProgress((downloaded * 100L / totalBytes).coerceIn(0L, 100L).toInt())
                    }
                }

                body.byteStream().use { input ->
                    // Append to the existing partial file only when the server honoured the range request.
                    FileOutputStream(partial, resumed).buffered().use { output ->
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                        report()
                        var read = input.read(buffer)
                        while (read >= 0) {
                            output.write(buffer, 0, read)
                            downloaded += read
                            report()
                            read = input.read(buffer)
                        }
                    }
                }
                if (expectedSizeBytes != null) {
                    // Rechecked because a body of unknown length skipped the earlier size check.
                    check(partial.length() == expectedSizeBytes) { "Downloaded APK size does not match metadata." }
                }
                destination.delete()
                // When renameTo fails, the partial is copied over and then deleted.
                if (!partial.renameTo(destination)) {
                    partial.copyTo(destination, overwrite = true)
                    partial.delete()
                }
                onProgress(100)
                destination
            }
        } catch (throwable: Throwable) {
            // I/O failures keep the partial file so a later attempt can resume it.
            if (throwable !is IOException) partial.delete()
            throw throwable
        }
    }

    override fun cleanupOldDownloads(directory: File, keep: File?) {
        val keepPath = keep?.absolutePath
        val keepPartial = keepPath?.let { "$it.part" }
        // The kept APK and its .part sibling are matched by absolute path; a null listing for a
        // missing directory makes this a no-op, and suffix matching ignores case.
        directory.listFiles()
            ?.filter {
                it.isFile &&
                    (it.name.endsWith(".apk", ignoreCase = true) || it.name.endsWith(".apk.part", ignoreCase = true)) &&
                    it.absolutePath != keepPath &&
                    it.absolutePath != keepPartial
            }
            ?.forEach { it.delete() }
    }

    private companion object {
        const val HTTP_PARTIAL_CONTENT = 206
    }
}
