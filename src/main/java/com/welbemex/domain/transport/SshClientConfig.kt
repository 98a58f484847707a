/*
 * Holds the SSH endpoint, username, host-key fingerprint, and a target host and port.
 */
package com.welbemex.domain.transport

data class SshClientConfig(
    val host: String,
    val port: Int,
    val username: String,
    val hostKeyFingerprint: String,
    val targetHost: String,
    val targetPort: Int,
)
