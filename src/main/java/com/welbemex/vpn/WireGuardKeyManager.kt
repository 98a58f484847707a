/*
 * Produces WireGuard keys as Base64 strings: new private keys, public keys derived from private
 * ones, or both.
 */
package com.welbemex.vpn

import org.amnezia.awg.crypto.Key
import org.amnezia.awg.crypto.KeyPair

class WireGuardKeyManager {
    fun generatePrivateKey(): String = KeyPair().privateKey.toBase64()

    fun derivePublicKey(privateKey: String): String =
        KeyPair(Key.fromBase64(privateKey)).publicKey.toBase64()

    fun createKeyPair(): WireGuardKeyPair {
        // Both strings come from one KeyPair, so the public key matches the private key.
        val keyPair = KeyPair()
        return WireGuardKeyPair(
            privateKey = keyPair.privateKey.toBase64(),
            publicKey = keyPair.publicKey.toBase64(),
        )
    }
}
