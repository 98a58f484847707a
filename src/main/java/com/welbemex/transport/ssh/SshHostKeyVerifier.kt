/*
 * Pins an SSH server to one SHA-256 host-key fingerprint. JSch calls check with the raw host key,
 * which is hashed and compared with the digest parsed at construction. No known-hosts store is
 * kept, so the lookups return nothing and add and remove do nothing. The companion formats
 * fingerprints and validates them before a verifier is built.
 */
package com.welbemex.transport.ssh

import com.jcraft.jsch.HostKey
import com.jcraft.jsch.HostKeyRepository
import com.jcraft.jsch.UserInfo
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Base64

class SshHostKeyVerifier(
    expectedFingerprint: String
) : HostKeyRepository {
    /**
     * Parsed once. An invalid fingerprint throws from the constructor, which is why connect runs
     * validate first.
     */
    private val expectedDigest = parseSha256Fingerprint(expectedFingerprint)

    fun verify(
        hostKeyBlob: ByteArray
    ): Boolean {
        val observedDigest = MessageDigest.getInstance(SHA_256).digest(hostKeyBlob)
        // isEqual compares in time that does not depend on where the arrays differ.
        return MessageDigest.isEqual(expectedDigest, observedDigest)
    }

    override fun check(
        host: String?,
        key: ByteArray?
    ): Int {
        // A null key or a mismatch both return CHANGED, never NOT_INCLUDED, so an unknown key is
        // rejected like a changed one.
        return if (key?.let(::verify) == true) {
            HostKeyRepository.OK
        } else {
            HostKeyRepository.CHANGED
        }
    }

    override fun getKnownHostsRepositoryID(): String = REPOSITORY_ID

    override fun getHostKey(): Array<HostKey> = emptyArray()

    override fun getHostKey(
        host: String?,
        type: String
    ): Array<HostKey> = emptyArray()

    /**
     * This is a no-op, so no observed key is ever stored and only the pinned digest is accepted.
     */
    override fun add(
        hostkey: HostKey?,
        ui: UserInfo?
    ) = Unit

    override fun remove(
        host: String?,
        type: String?
    ) = Unit

    override fun remove(
        host: String?,
        type: String?,
        key: ByteArray?
    ) = Unit

    companion object {
        private const val FINGERPRINT_PREFIX = "SHA256:"
        private const val REPOSITORY_ID = "TNL backend host-key pin"
        private const val SHA_256 = "SHA-256"
        private const val SHA_256_DIGEST_SIZE = 32

        @Throws(NoSuchAlgorithmException::class)
        fun fingerprint(
            hostKeyBlob: ByteArray
        ): String {
            val digest = MessageDigest.getInstance(SHA_256).digest(hostKeyBlob)
            // This gives SHA256: followed by 43 unpadded base64 characters for the 32-byte digest,
            // a form that parse accepts back.
            return FINGERPRINT_PREFIX + Base64.getEncoder().withoutPadding().encodeToString(digest)
        }

        fun validate(
            fingerprint: String
        ): String? {
            // Returns null when parsing succeeds. Any exception, including a base64 decode error,
            // yields the fixed message.
            return runCatching {
                parseSha256Fingerprint(fingerprint)
            }.exceptionOrNull()?.let {
                "SSH host-key fingerprint must be a SHA256 fingerprint."
            }
        }

        private fun parseSha256Fingerprint(
            value: String
        ): ByteArray {
            val trimmed = value.trim()
            // The prefix check ignores case, and a bare base64 string without the prefix is
            // accepted too.
            val encoded = if (trimmed.startsWith(FINGERPRINT_PREFIX, ignoreCase = true)) {
                trimmed.substring(FINGERPRINT_PREFIX.length)
            } else {
                trimmed
            }
            require(encoded.isNotBlank())
            // Re-add the padding that unpadded fingerprints omit.
            val padding = (4 - encoded.length % 4) % 4
            val digest = Base64.getDecoder().decode(encoded + "=".repeat(padding))
            // Digests of any other length are rejected, even if they are valid base64.
            require(digest.size == SHA_256_DIGEST_SIZE)
            return digest
        }
    }
}
