/*
 * Writes the current log entries to a cache file as an encrypted envelope and opens the system
 * share chooser for it. createAndShare runs on the IO dispatcher. It clears earlier exports,
 * writes one new file, gets a content URI for it through FileProvider, starts the chooser and then
 * returns the file.
 */
package com.welbemex.domain.logs

import android.content.ClipData
import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class EncryptedLogExporter(
    private val context: Context,
    private val repository: LogRepository,
    private val writer: EncryptedLogEnvelopeWriter = EncryptedLogEnvelopeWriter(),
) {
    suspend fun createAndShare(): File = withContext(Dispatchers.IO) {
        val directory = File(context.cacheDir, "encrypted-logs").apply { mkdirs() }
        // Only files with the log extension are deleted, so earlier exports do not pile up while
        // other cache files stay.
        directory.listFiles()
            ?.filter { it.extension == LOG_EXTENSION }
            ?.forEach { it.delete() }

        // The UTC timestamp has whole-second precision, so two exports in the same second share a
        // name and the second one overwrites the first.
        val file = File(directory, "tnl-log-${FILE_TIMESTAMP.format(Instant.now())}.$LOG_EXTENSION")
        file.writeText(writer.createEnvelope(repository.entries.value), Charsets.UTF_8)

        // The authority must match a FileProvider declared in the manifest, or getUriForFile
        // throws IllegalArgumentException.
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.updates",
            file,
        )
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = LOG_MIME_TYPE
            putExtra(Intent.EXTRA_STREAM, uri)
            // Setting clipData lets the read-URI grant reach the receiving app through the
            // chooser.
            clipData = ClipData.newRawUri(file.name, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // NEW_TASK is needed because the context may not be an Activity.
        context.startActivity(
            Intent.createChooser(shareIntent, "Share TNL log")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
        file
    }

    companion object {
        const val LOG_MIME_TYPE = "application/vnd.tnl.log+json"
        const val LOG_EXTENSION = "tnllog"
        private val FILE_TIMESTAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")
            .withZone(ZoneOffset.UTC)
    }
}
