/*
 * Implements JSch's Identity by signing with a BouncyCastle Ed25519 key parsed from the PEM of an
 * SshPrivateIdentity; from() rejects any other algorithm before parsing. The public key blob is
 * computed once at construction and handed out as copies, while each signature is made freshly per
 * call. After clear(), the public blob stays available but getSignature throws.
 */
package com.welbemex.transport.ssh

import com.jcraft.jsch.Identity
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

/**
 * A JSch identity that signs with the device's Ed25519 key, held in memory until clear().
 */
class JcaSshIdentity private constructor(
    private val identityName: String,
    private var privateKey: Ed25519PrivateKeyParameters?,
) : Identity {
    /**
     * Computed in the constructor while the key is still set; requireNotNull makes construction
     * fail if a null key is passed in.
     */
    private val publicKeyBlob = SshKeyManager.publicKeyBlob(requireNotNull(privateKey).generatePublicKey())

    /**
     * The key is held unencrypted, so any passphrase is accepted.
     */
    override fun setPassphrase(passphrase: ByteArray?): Boolean = true

    /**
     * Returns a copy, so changes made by JSch cannot reach the cached blob.
     */
    override fun getPublicKeyBlob(): ByteArray = publicKeyBlob.copyOf()

    override fun getSignature(data: ByteArray): ByteArray {
        val key = checkNotNull(privateKey) { "The SSH identity was cleared." }
        val signer = Ed25519Signer().apply {
            init(true, key)
            update(data, 0, data.size)
        }
        // Wraps the raw signature together with the algorithm name using sshBlob before returning
        // it to JSch.
        return SshKeyManager.sshBlob(ALGORITHM.toByteArray(Charsets.US_ASCII), signer.generateSignature())
    }

    override fun getAlgName(): String = ALGORITHM

    override fun getName(): String = identityName

    override fun isEncrypted(): Boolean = false

    override fun clear() {
        // Only drops the reference; any later signing attempt fails with the message above.
        privateKey = null
    }

    companion object {
        private const val ALGORITHM = SshKeyManager.SSH_ED25519

        fun from(identityName: String, privateIdentity: SshPrivateIdentity): JcaSshIdentity {
            require(privateIdentity.algorithm == ALGORITHM) { "Only $ALGORITHM SSH identities are supported." }
            return JcaSshIdentity(identityName, SshKeyManager.parsePrivateKeyPem(privateIdentity.privateKeyPem))
        }
    }
}
