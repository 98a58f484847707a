package com.welbemex.transport.ssh

import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.security.SecureRandom
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.util.PrivateKeyFactory
import org.bouncycastle.crypto.util.PrivateKeyInfoFactory

/**
 * Keeps one Ed25519 key pair for this device, created on first use and stored as PKCS#8 PEM in
 * private app storage.
 */
class SshKeyManager(context: Context) : SshIdentitySource {
    private val keyFile = File(context.applicationContext.filesDir, KEY_PATH)
    private val mutex = Mutex()

    override suspend fun getOrCreatePublicIdentity(): SshPublicIdentity {
        val privateKey = loadOrCreate()
        return SshPublicIdentity(publicKey = openSshLine(privateKey.generatePublicKey()), algorithm = SSH_ED25519)
    }

    override suspend fun loadIdentity(): SshPrivateIdentity {
        val privateKey = loadOrCreate()
        return SshPrivateIdentity(
            algorithm = SSH_ED25519,
            publicKey = openSshLine(privateKey.generatePublicKey()),
            privateKeyPem = pem(privateKey),
        )
    }

    private suspend fun loadOrCreate(): Ed25519PrivateKeyParameters = withContext(Dispatchers.IO) {
        mutex.withLock {
            if (keyFile.isFile) {
                parsePrivateKeyPem(keyFile.readBytes())
            } else {
                Ed25519PrivateKeyParameters(SecureRandom()).also { created ->
                    keyFile.parentFile?.mkdirs()
                    val temporary = File(keyFile.path + ".tmp")
                    temporary.writeBytes(pem(created))
                    check(temporary.renameTo(keyFile)) { "The SSH key could not be stored." }
                }
            }
        }
    }

    private fun pem(privateKey: Ed25519PrivateKeyParameters): ByteArray {
        val der = PrivateKeyInfoFactory.createPrivateKeyInfo(privateKey).encoded
        val body = Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(der)
        return "$PEM_BEGIN\n$body\n$PEM_END\n".toByteArray(Charsets.US_ASCII)
    }

    companion object {
        const val SSH_ED25519 = "ssh-ed25519"
        private const val KEY_PATH = "ssh/id_ed25519.pem"
        private const val PEM_BEGIN = "-----BEGIN PRIVATE KEY-----"
        private const val PEM_END = "-----END PRIVATE KEY-----"

        internal fun parsePrivateKeyPem(pem: ByteArray): Ed25519PrivateKeyParameters {
            val text = String(pem, Charsets.US_ASCII)
            require(PEM_BEGIN in text && PEM_END in text) { "The SSH private key is not PEM." }
            val der = Base64.getMimeDecoder().decode(text.substringAfter(PEM_BEGIN).substringBefore(PEM_END))
            return PrivateKeyFactory.createKey(der) as? Ed25519PrivateKeyParameters
                ?: throw IllegalArgumentException("The SSH private key is not Ed25519.")
        }

        /** The SSH wire form: each part as a 4-byte length followed by its bytes. */
        internal fun sshBlob(vararg parts: ByteArray): ByteArray {
            val bytes = ByteArrayOutputStream()
            DataOutputStream(bytes).use { output ->
                parts.forEach { part ->
                    output.writeInt(part.size)
                    output.write(part)
                }
            }
            return bytes.toByteArray()
        }

        internal fun publicKeyBlob(publicKey: Ed25519PublicKeyParameters): ByteArray =
            sshBlob(SSH_ED25519.toByteArray(Charsets.US_ASCII), publicKey.encoded)

        private fun openSshLine(publicKey: Ed25519PublicKeyParameters): String =
            "$SSH_ED25519 ${Base64.getEncoder().encodeToString(publicKeyBlob(publicKey))}"
    }
}
