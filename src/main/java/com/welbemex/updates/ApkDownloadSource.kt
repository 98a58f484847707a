/*
 * Contract for fetching an APK to a file with percent progress, and for pruning stale downloads.
 */
package com.welbemex.updates

import java.io.File

interface ApkDownloadSource {
    suspend fun download(url: String, destination: File, expectedSizeBytes: Long?, onProgress: (Int) -> Unit): File
    fun cleanupOldDownloads(directory: File, keep: File? = null)
}
