/*
 * Copies the three packaged ghostunnel PEM assets into a private runtime directory and returns
 * their paths. checkAvailability only probes that each asset opens and yields at least one byte.
 * prepare repeats that probe, copies all three files, then requires the validator to accept the
 * copies. cleanup deletes whatever the directory holds. Callers are expected to run prepare before
 * using the returned files and cleanup afterwards.
 */
package com.welbemex.transport.ghostunnel

import android.content.Context
import com.welbemex.domain.transport.TransportAvailability
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GhostunnelCertificateManager(context: Context) : GhostunnelCertificateStore {
    private val appContext = context.applicationContext
    /**
     * noBackupFilesDir keeps the copied client key out of Android automatic backups.
     */
    private val runtimeDirectory = File(
        appContext.noBackupFilesDir,
        "$ASSET_DIRECTORY/certificates",
    )

    override fun checkAvailability(): TransportAvailability {
        val allPackagedFilesArePresent =
            PACKAGED_FILES.all { fileName -> packagedAssetExists(fileName) }

        return if (allPackagedFilesArePresent) {
            TransportAvailability.available()
        } else {
            TransportAvailability.nativeMissing(GhostunnelCertificateValidator.MISSING_REASON)
        }
    }

    override suspend fun prepare(): GhostunnelCertificateFiles = withContext(Dispatchers.IO) {
        check(checkAvailability().isAvailable) {
            GhostunnelCertificateValidator.MISSING_REASON
        }

        runtimeDirectory.mkdirs()
        val files = GhostunnelCertificateFiles(
            clientCertificate = copyPrivateAsset(CLIENT_CERTIFICATE),
            clientKey = copyPrivateAsset(CLIENT_KEY),
            caCertificate = copyPrivateAsset(CA_CERTIFICATE),
        )
        check(GhostunnelCertificateValidator.validate(files) == null) {
            GhostunnelCertificateValidator.MISSING_REASON
        }
        files
    }

    override suspend fun cleanup(): Unit = withContext(Dispatchers.IO) {
        // listFiles returns null when the directory does not exist, so nothing runs. Failed
        // deletions are ignored, and the directory itself is kept.
        runtimeDirectory.listFiles()?.forEach { file ->
            runCatching { file.delete() }
        }
    }

    /**
     * An asset that is absent, or that throws on open, counts as missing, and so does an empty
     * asset, whose first read returns -1.
     */
    private fun packagedAssetExists(fileName: String): Boolean = runCatching {
        appContext.assets.open("$ASSET_DIRECTORY/$fileName").use { input -> input.read() >= 0 }
    }.getOrDefault(false)

    private fun copyPrivateAsset(fileName: String): File {
        val destination = File(runtimeDirectory, fileName)
        // outputStream truncates any earlier copy, so repeated prepare calls overwrite rather than
        // append.
        appContext.assets.open("$ASSET_DIRECTORY/$fileName").use { input ->
            destination.outputStream().use { output -> input.copyTo(output) }
        }
        // Permissions are first cleared for everyone and then read/write is granted back to the
        // owner only, leaving the key owner-only and non-executable.
        destination.setReadable(false, false)
        destination.setWritable(false, false)
        destination.setExecutable(false, false)
        destination.setReadable(true, true)
        destination.setWritable(true, true)
        return destination
    }

    private companion object {
        const val ASSET_DIRECTORY = "ghostunnel"
        const val CLIENT_CERTIFICATE = "clientcert.pem"
        const val CLIENT_KEY = "clientkey.pem"
        const val CA_CERTIFICATE = "ca-cert.pem"
        val PACKAGED_FILES = listOf(CLIENT_CERTIFICATE, CLIENT_KEY, CA_CERTIFICATE)
    }
}
