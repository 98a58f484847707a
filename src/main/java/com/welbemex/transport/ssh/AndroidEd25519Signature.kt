package com.welbemex.transport.ssh

import com.jcraft.jsch.SignatureEdDSA
import java.io.ByteArrayInputStream
import java.io.DataInputStream
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

class AndroidEd25519Signature : SignatureEdDSA {
    private lateinit var signature: Ed25519Signer

    override fun init() {
        signature = Ed25519Signer()
    }

    override fun setPubKey(publicKey: ByteArray) {
        require(publicKey.size == ED25519_KEY_SIZE_BYTES)
        signature.init(false, Ed25519PublicKeyParameters(publicKey, 0))
    }

    override fun setPrvKey(privateKey: ByteArray) {
        require(privateKey.size == ED25519_KEY_SIZE_BYTES)
        signature.init(true, Ed25519PrivateKeyParameters(privateKey, 0))
    }

    override fun update(data: ByteArray) {
        signature.update(data, 0, data.size)
    }

    override fun sign(): ByteArray {
        return signature.generateSignature()
    }

    override fun verify(signatureValue: ByteArray): Boolean {
        return signature.verifySignature(unwrapSshSignature(signatureValue))
    }

    private fun unwrapSshSignature(value: ByteArray): ByteArray {
        if (value.size == ED25519_SIGNATURE_SIZE_BYTES) return value
        DataInputStream(ByteArrayInputStream(value)).use { input ->
            val algorithmName = ByteArray(input.readInt()).also(input::readFully)
            require(String(algorithmName, Charsets.US_ASCII) == SSH_ED25519)
            val signatureLength = input.readInt()
            val rawSignature = ByteArray(signatureLength).also(input::readFully)
            require(signatureLength == ED25519_SIGNATURE_SIZE_BYTES && input.available() == 0)
            return rawSignature
        }
    }

    private companion object {
        const val SSH_ED25519 = "ssh-ed25519"
        const val ED25519_KEY_SIZE_BYTES = 32
        const val ED25519_SIGNATURE_SIZE_BYTES = 64
    }
}
