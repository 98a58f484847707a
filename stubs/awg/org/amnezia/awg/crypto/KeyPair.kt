/*
 * Stand-in for the AmneziaWG library's org.amnezia.awg.crypto.KeyPair: a Curve25519 (X25519) key
 * pair computed through BouncyCastle.
 */
package org.amnezia.awg.crypto

import java.security.SecureRandom
import org.bouncycastle.math.ec.rfc7748.X25519

class KeyPair(val privateKey: Key) {
    val publicKey: Key = Key.fromBytes(
        ByteArray(X25519.POINT_SIZE).also { X25519.generatePublicKey(privateKey.getBytes(), 0, it, 0) },
    )

    /** A new random private key, clamped as X25519 requires. */
    constructor() : this(
        Key.fromBytes(ByteArray(X25519.SCALAR_SIZE).also { X25519.generatePrivateKey(SecureRandom(), it) }),
    )
}
