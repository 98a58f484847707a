/*
 * Holds the three certificate and key files Ghostunnel uses.
 */
package com.welbemex.transport.ghostunnel

import java.io.File

data class GhostunnelCertificateFiles(
    val clientCertificate: File,
    val clientKey: File,
    val caCertificate: File
)
