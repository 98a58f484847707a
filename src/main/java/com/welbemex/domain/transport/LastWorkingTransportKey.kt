/*
 * Hashes server and network identities into a deterministic 32-character hex key.
 */
package com.welbemex.domain.transport

import java.security.MessageDigest

object LastWorkingTransportKey {
    fun create(serverIdentity: String, networkIdentity: String): String {
        val raw = "$serverIdentity|$networkIdentity"
        val digest = MessageDigest.getInstance("SHA-256").digest(raw.toByteArray(Charsets.UTF_8))
        // Each byte becomes two hex digits, so take(32) keeps the first 16 digest bytes.
        return digest.joinToString(separator = "") { byte -> "%02x".format(byte) }.take(32)
    }
}
