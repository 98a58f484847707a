/*
 * Serializes log entries as newline-delimited JSON and encrypts them with hybrid encryption. Each
 * call encrypts the text with AES-GCM under a fresh random 256-bit key and 96-bit nonce, then
 * wraps that key with RSA-OAEP SHA-256 under a public key decoded once at construction. The result
 * is a JSON envelope holding labels plus the base64 wrapped key, nonce, tag and ciphertext. The
 * key decoder accepts X.509 SubjectPublicKeyInfo bytes, or wraps PKCS#1 bytes into that DER form.
 */
package com.welbemex.domain.logs

import com.google.gson.Gson
import java.security.KeyFactory
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.MGF1ParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec

/**
 * The public key is decoded during construction, so a malformed key string makes the constructor
 * throw rather than later calls.
 */
class EncryptedLogEnvelopeWriter(
    encodedDeveloperPublicKey: String = DEVELOPER_PUBLIC_KEY_BASE64,
    private val secureRandom: SecureRandom = SecureRandom(),
) {
    private val developerPublicKey: PublicKey = decodePublicKey(encodedDeveloperPublicKey)
    private val gson: Gson = Gson()

    /**
     * Each call draws its own key and nonce, so a nonce is only ever used with its own key. An
     * empty list still encrypts the single newline produced by buildJsonLines.
     */
    fun createEnvelope(entries: List<LogEntry>): String {
        val contentKey = ByteArray(AES_KEY_SIZE_BYTES)
        secureRandom.nextBytes(contentKey)
        val nonce = ByteArray(GCM_NONCE_SIZE_BYTES)
        secureRandom.nextBytes(nonce)
        val plaintext = buildJsonLines(entries)
        try {
            val cipher = Cipher.getInstance(AES_GCM).apply {
                init(
                    Cipher.ENCRYPT_MODE,
                    SecretKeySpec(contentKey, "AES"),
                    GCMParameterSpec(GCM_TAG_SIZE_BITS, nonce),
                )
            }
            // GCM output is the ciphertext followed by the authentication tag.
            val encrypted = cipher.doFinal(plaintext)
            // For a 100-byte plaintext, doFinal returns 116 bytes: ciphertext is bytes 0 to 99 and
            // the tag is bytes 100 to 115.
            val ciphertext = encrypted.copyOfRange(0, encrypted.size - GCM_TAG_SIZE_BYTES)
            val tag = encrypted.copyOfRange(encrypted.size - GCM_TAG_SIZE_BYTES, encrypted.size)
            val wrappedContentKey = encryptContentKey(contentKey, developerPublicKey)

            return gson.toJson(
                EncryptedLogEnvelope(
                    format = ENVELOPE_FORMAT,
                    version = ENVELOPE_VERSION,
                    algorithm = CONTENT_ALGORITHM,
                    keyWrapAlgorithm = KEY_WRAP_ALGORITHM,
                    encryptedKey = wrappedContentKey.encode(),
                    nonce = nonce.encode(),
                    tag = tag.encode(),
                    ciphertext = ciphertext.encode(),
                ),
            )
        } finally {
            // Runs even if encryption or key wrapping throws, so the raw key and plaintext bytes
            // are zeroed on every path.
            contentKey.fill(0)
            plaintext.fill(0)
        }
    }

    /**
     * Each entry becomes one JSON object on its own line, including a trailing newline after the
     * last. The source and category are the same fixed values for every entry.
     */
    private fun buildJsonLines(entries: List<LogEntry>): ByteArray =
        entries.joinToString(separator = "\n", postfix = "\n") { entry ->
            gson.toJson(
                ExportedLogEntry(
                    timestamp = entry.timestamp,
                    level = entry.level,
                    message = entry.message,
                    source = "TNL.Client.Android",
                    category = "client",
                ),
            )
        }.toByteArray(Charsets.UTF_8)

    private fun encryptContentKey(contentKey: ByteArray, publicKey: PublicKey): ByteArray =
        Cipher.getInstance(RSA_OAEP).run {
            // The OAEP parameters are given explicitly so that both the OAEP digest and MGF1 use
            // SHA-256 whatever the provider's default for this transformation.
            init(
                Cipher.ENCRYPT_MODE,
                publicKey,
                OAEPParameterSpec(
                    "SHA-256",
                    "MGF1",
                    MGF1ParameterSpec.SHA256,
                    PSource.PSpecified.DEFAULT,
                ),
            )
            doFinal(contentKey)
        }

    private fun decodePublicKey(encoded: String): PublicKey {
        // Whitespace is stripped first so that a line-wrapped base64 key still decodes.
        val keyBytes = Base64.getDecoder().decode(encoded.filterNot { it.isWhitespace() })
        // Prefers the AndroidOpenSSL provider and falls back to the default RSA KeyFactory if that
        // provider is unavailable.
        val keyFactory = runCatching {
            KeyFactory.getInstance("RSA", "AndroidOpenSSL")
        }.getOrElse {
            KeyFactory.getInstance("RSA")
        }
        // Any failure parsing the bytes as X.509 triggers a second attempt that treats them as
        // PKCS#1. If that also fails, its exception propagates.
        return runCatching {
            keyFactory.generatePublic(X509EncodedKeySpec(keyBytes))
        }.getOrElse {
            keyFactory.generatePublic(X509EncodedKeySpec(wrapPkcs1PublicKey(keyBytes)))
        }
    }

    // Wraps a PKCS#1 RSAPublicKey into an X.509 SubjectPublicKeyInfo structure.
    private fun wrapPkcs1PublicKey(pkcs1: ByteArray): ByteArray {
        // Builds a BIT STRING (tag 0x03) whose first content byte 0 states no unused bits,
        // followed by the PKCS#1 key.
        val subjectPublicKey = der(0x03, byteArrayOf(0) + pkcs1)
        // Builds the outer SEQUENCE (tag 0x30) of the algorithm identifier followed by the bit
        // string.
        return der(0x30, RSA_ALGORITHM_IDENTIFIER + subjectPublicKey)
    }

    private fun der(tag: Int, value: ByteArray): ByteArray =
        byteArrayOf(tag.toByte()) + derLength(value.size) + value

    /**
     * Uses DER short form below 128, 0x81 plus one byte up to 255, and 0x82 plus two big-endian
     * bytes otherwise. For example, 270 encodes as 0x82 0x01 0x0e.
     */
    private fun derLength(length: Int): ByteArray = when {
        length < 0x80 -> byteArrayOf(length.toByte())
        length <= 0xff -> byteArrayOf(0x81.toByte(), length.toByte())
        else -> byteArrayOf(0x82.toByte(), (length shr 8).toByte(), length.toByte())
    }

    /**
     * Uses standard base64 with padding and no line breaks.
     */
    private fun ByteArray.encode(): String = Base64.getEncoder().encodeToString(this)

    companion object {
        private const val AES_GCM = "AES/GCM/NoPadding"
        private const val RSA_OAEP = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding"
        // These four values are written into the header fields of every envelope.
        const val ENVELOPE_FORMAT = "TNL.LOG.ENVELOPE"
        const val ENVELOPE_VERSION = 1
        const val CONTENT_ALGORITHM = "AES-GCM"
        const val KEY_WRAP_ALGORITHM = "RSA-OAEP-SHA256"
        private const val AES_KEY_SIZE_BYTES = 32
        private const val GCM_NONCE_SIZE_BYTES = 12
        private const val GCM_TAG_SIZE_BITS = 128
        // 128 bits is 16 bytes, the length split off the end of the GCM output.
        private const val GCM_TAG_SIZE_BYTES = GCM_TAG_SIZE_BITS / 8
        private const val DEVELOPER_PUBLIC_KEY_BASE64 = "MIIBigKCAYEAqKNo3B/TTNxjkHdSmlu9fGvTafqSip+EhwPVNK5cJtqYBKe+1XO8aRSW/XSLFQPA0FS42RSc0IEuHwOo/iHSlp2OVfyxAsJ6ct8fDfV7GPXC7euZ/e+ZJnDihr2LcTbteznrrQp+HKjaHYjYrSWn6pBKtyZzzrQ7KZQyk01KW7RD1vNcL5KZRoRNtuVHFEiYB6mxKWjPIbk9QaOWE9r71HThX6Z8PQ4l7eMWhACUipwzW73uvK+2yAG2zgSlRyJu3AR3UC/JkZteVkc2QLYmaPjGqYxi6ZDppGrqrnUHCf7pvNPVylkaIPcHRwSajeZUgYxYEMUmZmum7/7w1hmQREOG4Y8ehW3D4ESyzS6X9rikke9H6jL8yQ+QM4r1f1Q3/5Xo/xJWUYqkdpJQTIG7ERq+B4aqGDP2jaiyf0Nwq9Q6XNT85WlifMrmnq8VMJJ3rBySj/Aor3/KZdn3v3D6QY0SdaZbX1kZJ5iP+UH15x1kRncoVemDqn3j9koAuOTVAgMBAAE="

        // DER AlgorithmIdentifier for rsaEncryption with NULL parameters.
        private val RSA_ALGORITHM_IDENTIFIER = byteArrayOf(
            0x30,
            0x0d,
            0x06,
            0x09,
            0x2a,
            0x86.toByte(),
            0x48,
            0x86.toByte(),
            0xf7.toByte(),
            0x0d,
            0x01,
            0x01,
            0x01,
            0x05,
            0x00,
        )
    }

    /**
     * Gson uses these property names as the envelope's JSON keys.
     */
    private data class EncryptedLogEnvelope(
        val format: String,
        val version: Int,
        val algorithm: String,
        val keyWrapAlgorithm: String,
        val encryptedKey: String,
        val nonce: String,
        val tag: String,
        val ciphertext: String,
    )

    /**
     * Gson uses these property names as the keys of each JSON line.
     */
    private data class ExportedLogEntry(
        val timestamp: String,
        val level: String,
        val message: String,
        val source: String,
        val category: String,
    )
}
