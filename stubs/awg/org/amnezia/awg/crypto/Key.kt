/*
 * Stand-in for the AmneziaWG library's org.amnezia.awg.crypto.Key, which no registry here serves:
 * a 32-byte Curve25519 key with its Base64 form, written from the app's calls.
 */
package org.amnezia.awg.crypto

import java.util.Base64

class Key private constructor(private val bytes: ByteArray) {
    fun getBytes(): ByteArray = bytes.copyOf()

    fun toBase64(): String = Base64.getEncoder().encodeToString(bytes)

    override fun equals(other: Any?): Boolean = other is Key && bytes.contentEquals(other.bytes)

    override fun hashCode(): Int = bytes.contentHashCode()

    companion object {
        const val KEY_LENGTH = 32

        /** Throws IllegalArgumentException unless the text is the Base64 of exactly 32 bytes. */
        fun fromBase64(text: String): Key {
            val decoded = try {
                Base64.getDecoder().decode(text.trim())
            } catch (error: IllegalArgumentException) {
                throw IllegalArgumentException("Key is not valid Base64.", error)
            }
            require(decoded.size == KEY_LENGTH) { "Key must be $KEY_LENGTH bytes." }
            return Key(decoded)
        }

        fun fromBytes(bytes: ByteArray): Key {
            require(bytes.size == KEY_LENGTH) { "Key must be $KEY_LENGTH bytes." }
            return Key(bytes.copyOf())
        }
    }
}
