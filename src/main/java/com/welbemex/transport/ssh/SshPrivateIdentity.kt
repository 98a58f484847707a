/*
 * Holds an SSH key pair whose private PEM bytes are zeroed on close.
 */
package com.welbemex.transport.ssh

class SshPrivateIdentity(
    val algorithm: String,
    val publicKey: String,
    val privateKeyPem: ByteArray,
) : AutoCloseable {
    override fun close() {
        privateKeyPem.fill(0)
    }
}
