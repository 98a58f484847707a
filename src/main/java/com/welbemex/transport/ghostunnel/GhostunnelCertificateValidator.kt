/*
 * Returns null only when all three files exist as regular files with non-zero length. Otherwise it
 * returns the shared missing-reason message, so a directory or an empty file also fails.
 */
package com.welbemex.transport.ghostunnel

import java.io.File

object GhostunnelCertificateValidator {
    const val MISSING_REASON = "Ghostunnel certificate files are missing."

    fun validate(files: GhostunnelCertificateFiles): String? {
        val valid = listOf(
            files.clientCertificate,
            files.clientKey,
            files.caCertificate,
        ).all { file -> file.isFile && file.length() > 0L }

        return if (valid) null else MISSING_REASON
    }
}
