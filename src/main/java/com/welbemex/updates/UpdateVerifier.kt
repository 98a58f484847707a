package com.welbemex.updates

import com.welbemex.data.updates.ClientUpdateInfo
import java.io.File
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Checks a downloaded APK against its metadata: size when given, SHA-256 always. trustedSigningKey
 * is the Base64 X.509 public key that signs releases; when it is set, the metadata's signature
 * over the SHA-256 hex must verify with it.
 */
internal class UpdateVerifier(private val trustedSigningKey: String) : ApkVerifier {
    override suspend fun verify(apk: File, info: ClientUpdateInfo) = withContext(Dispatchers.IO) {
        check(apk.isFile) { "The downloaded APK is missing." }
        info.fileSizeBytes?.let { expected ->
            check(apk.length() == expected) { "The downloaded APK size does not match the update metadata." }
        }
        val expectedSha256 = info.sha256?.trim()?.lowercase()?.takeIf(String::isNotEmpty)
            ?: error("Update metadata is missing sha256.")
        val digest = MessageDigest.getInstance("SHA-256")
        apk.inputStream().use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            var read = input.read(buffer)
            while (read >= 0) {
                digest.update(buffer, 0, read)
                read = input.read(buffer)
            }
        }
        val actualSha256 = digest.digest().joinToString("") { "%02x".format(it) }
        check(MessageDigest.isEqual(actualSha256.toByteArray(), expectedSha256.toByteArray())) {
            "The downloaded APK failed its SHA-256 check."
        }
        if (trustedSigningKey.isNotBlank()) verifySignature(actualSha256, info)
    }

    private fun verifySignature(sha256: String, info: ClientUpdateInfo) {
        val signature = info.signature?.takeIf(String::isNotBlank) ?: error("Update metadata is missing its signature.")
        val algorithm = info.signatureAlgorithm?.takeIf(String::isNotBlank) ?: error("Update metadata is missing signature_algorithm.")
        val verified = runCatching {
            val keyBytes = Base64.getDecoder().decode(trustedSigningKey.trim())
            val keyAlgorithm = if (algorithm.contains("ed25519", ignoreCase = true)) "Ed25519" else algorithm.substringAfterLast("with")
            val publicKey = KeyFactory.getInstance(keyAlgorithm).generatePublic(X509EncodedKeySpec(keyBytes))
            Signature.getInstance(algorithm).run {
                initVerify(publicKey)
                update(sha256.toByteArray(Charsets.US_ASCII))
                verify(Base64.getDecoder().decode(signature.trim()))
            }
        }.getOrDefault(false)
        check(verified) { "The downloaded APK signature is not trusted." }
    }
}
