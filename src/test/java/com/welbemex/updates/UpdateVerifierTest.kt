/*
 * Checks UpdateVerifier's size, SHA-256 and optional signature checks on a small temp file, and
 * VersionComparator's ordering. The verifier compares the file against ClientUpdateInfo. Given a
 * non-empty base64 public key, it also requires a valid signature over the hex digest.
 */
package com.welbemex.updates

import com.welbemex.data.updates.ClientUpdateInfo
import java.io.File
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class UpdateVerifierTest {
    /**
     * A 7-byte file containing "release", which matches fileSizeBytes = 7.
     */
    private val apk = File.createTempFile("update", ".apk").apply { writeText("release"); deleteOnExit() }
    private val sha256 = MessageDigest.getInstance("SHA-256").digest(apk.readBytes()).joinToString("") { "%02x".format(it) }
    /**
     * The digest is given in uppercase and still verifies, so the hex comparison ignores case.
     */
    private val info = ClientUpdateInfo("android", fileSizeBytes = 7, sha256 = sha256.uppercase())

    private fun refusal(verifier: UpdateVerifier, info: ClientUpdateInfo) =
        assertThrows(IllegalStateException::class.java) { runBlocking { verifier.verify(apk, info) } }.message

    @Test
    fun sizeAndSha256MustMatchTheMetadata() {
        // An empty key means no signature is required, so size and hash alone are enough to pass.
        runBlocking { UpdateVerifier("").verify(apk, info) }
        assertEquals("The downloaded APK size does not match the update metadata.", refusal(UpdateVerifier(""), info.copy(fileSizeBytes = 8)))
        // Prefixing 00 and cutting back to 64 characters keeps a well-formed hex length but
        // changes the digest.
        assertEquals("The downloaded APK failed its SHA-256 check.", refusal(UpdateVerifier(""), info.copy(sha256 = "00$sha256".take(64))))
        assertEquals("Update metadata is missing sha256.", refusal(UpdateVerifier(""), info.copy(sha256 = " ")))
    }

    @Test
    fun withATrustedKeyTheSignatureMustVerify() {
        val keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
        val signature = Signature.getInstance("Ed25519").run {
            initSign(keys.private)
            // The signed message is the lowercase hex digest text, not the raw digest bytes.
            update(sha256.toByteArray())
            Base64.getEncoder().encodeToString(sign())
        }
        // The trusted key is the base64 of the public key's encoded form.
        val verifier = UpdateVerifier(Base64.getEncoder().encodeToString(keys.public.encoded))
        runBlocking { verifier.verify(apk, info.copy(signature = signature, signatureAlgorithm = "Ed25519")) }
        // A signature-sized block of zeros, which does not verify under the key.
        val forged = Base64.getEncoder().encodeToString(ByteArray(64))
        assertEquals("The downloaded APK signature is not trusted.", refusal(verifier, info.copy(signature = forged, signatureAlgorithm = "Ed25519")))
        // Once a key is set, metadata without a signature is refused.
        assertEquals("Update metadata is missing its signature.", refusal(verifier, info))
    }

    @Test
    fun versionsCompareByNumberPartByPart() {
        // Parts compare as numbers, so 10 beats 9, and a missing part counts as 0. A leading v and
        // a -beta suffix do not affect the comparison.
        assertTrue(VersionComparator.compare("0.8.10", "0.8.9") > 0)
        assertTrue(VersionComparator.compare("0.9", "0.10.0") < 0)
        assertEquals(0, VersionComparator.compare("1.0", "1.0.0"))
        assertEquals(0, VersionComparator.compare("v2.1-beta", "2.1"))
    }
}
