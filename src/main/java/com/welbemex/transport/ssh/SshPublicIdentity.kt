/*
 * Value type pairing an SSH public key string with its algorithm name.
 */
package com.welbemex.transport.ssh

data class SshPublicIdentity(
    val publicKey: String,
    val algorithm: String,
)
