/*
 * Persists one username and password pair as a small JSON envelope holding a version, a Base64 IV
 * and a Base64 AES-GCM ciphertext, encrypted with an Android Keystore key made on first use. save
 * serializes, encrypts, wraps and writes the envelope atomically. load reverses those steps and
 * checks the version, the IV length and that neither field is blank. clear deletes the file. One
 * mutex serializes all three on the IO dispatcher, and the plaintext byte arrays are zeroed once
 * used.
 */
package com.welbemex.data.storage

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.io.File
import java.security.KeyStore
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Stores both saved login fields in one Android Keystore AES-GCM ciphertext.
 * The Keystore key remains non-exportable; only Base64-wrapped envelope fields
 * are written to private no-backup app storage.
 */
class EncryptedCredentialStore internal constructor(
    private val keyAlias: String,
    storageFile: File,
) : CredentialStore {

    /**
     * Placing the file under noBackupFilesDir keeps it out of automatic backups. The internal
     * constructor lets a caller give another alias and file.
     */
    constructor(context: Context) : this(
        keyAlias = DEFAULT_KEY_ALIAS,
        storageFile = File(context.noBackupFilesDir, DEFAULT_STORAGE_PATH)
    )

    private val atomicFile = AtomicFile(storageFile)
    private val gson = Gson()
    /**
     * Shared by load, save and clear, so their file and key work in this instance never
     * interleaves.
     */
    private val mutex = Mutex()

    override suspend fun load(): SavedCredentials? = withContext(Dispatchers.IO) {
        mutex.withLock {
            // A missing file means nothing has been saved, so load returns null instead of
            // failing.
            if (!atomicFile.baseFile.isFile) return@withLock null
            val envelope = try {
                atomicFile.openRead().bufferedReader(Charsets.UTF_8).use { reader ->
                    gson.fromJson(reader, EncryptedEnvelope::class.java)
                }
            } catch (error: Throwable) {
                // Any I/O or JSON parse failure surfaces as IllegalStateException, with the
                // original error as its cause.
                throw IllegalStateException("Saved credentials could not be read.", error)
            }

            // Envelopes with any other version are rejected with IllegalArgumentException before
            // decryption is tried.
            require(envelope.version == STORAGE_VERSION) {
                "Saved credentials use an unsupported format."
            }

            val iv = Base64.getDecoder().decode(envelope.iv)
            val ciphertext = Base64.getDecoder().decode(envelope.ciphertext)
            val plaintext = decrypt(iv = iv, ciphertext = ciphertext)
            try {
                val credentials = gson.fromJson(
                    String(plaintext, Charsets.UTF_8),
                    SavedCredentials::class.java
                )
                require(credentials.username.isNotBlank()) { "The saved username is empty." }
                require(credentials.password.isNotBlank()) { "The saved password is empty." }
                credentials
            } finally {
                // Runs whether parsing succeeds or throws. Only this byte copy is cleared; the
                // returned strings are unaffected.
                plaintext.fill(0)
            }
        }
    }

    override suspend fun save(username: String, password: String) {
        withContext(Dispatchers.IO) {
            // Checked before the lock is taken, so blank input fails without touching the file or
            // the key.
            require(username.isNotBlank()) { "Username is required." }
            require(password.isNotBlank()) { "Password is required." }
            mutex.withLock {
                atomicFile.baseFile.parentFile?.mkdirs()
                val plaintext = gson.toJson(
                    SavedCredentials(username = username.trim(), password = password)
                ).toByteArray(Charsets.UTF_8)
                try {
                    val encrypted = encrypt(plaintext)
                    val envelope = EncryptedEnvelope(
                        version = STORAGE_VERSION,
                        iv = Base64.getEncoder().encodeToString(encrypted.iv),
                        ciphertext = Base64.getEncoder().encodeToString(encrypted.ciphertext)
                    )
                    writeEnvelope(envelope)
                } finally {
                    plaintext.fill(0)
                }
            }
        }
    }

    override suspend fun clear() {
        withContext(Dispatchers.IO) {
            mutex.withLock {
                // Removes the base file together with any backup AtomicFile keeps.
                atomicFile.delete()
            }
        }
    }

    private fun writeEnvelope(envelope: EncryptedEnvelope) {
        // Writes go to a separate file. finishWrite replaces the base file, and failWrite discards
        // the partial write, so an earlier save survives a failed one.
        val stream = atomicFile.startWrite()
        try {
            stream.write(gson.toJson(envelope).toByteArray(Charsets.UTF_8))
            atomicFile.finishWrite(stream)
        } catch (error: Throwable) {
            atomicFile.failWrite(stream)
            throw error
        }
    }

    private fun encrypt(plaintext: ByteArray): EncryptedValue {
        val cipher = Cipher.getInstance(AES_GCM)
        cipher.init(Cipher.ENCRYPT_MODE, encryptionKey())
        // No IV is supplied, so the provider picks a new one on each call. decrypt later requires
        // it to be 12 bytes.
        val iv = cipher.iv
        val ciphertext = cipher.doFinal(plaintext)
        return EncryptedValue(iv = iv, ciphertext = ciphertext)
    }

    private fun decrypt(iv: ByteArray, ciphertext: ByteArray): ByteArray {
        return try {
            // A wrong length throws here and is rewrapped below like every other failure.
            require(iv.size == GCM_IV_SIZE_BYTES)
            val cipher = Cipher.getInstance(AES_GCM)
            cipher.init(
                Cipher.DECRYPT_MODE,
                encryptionKey(),
                GCMParameterSpec(GCM_TAG_SIZE_BITS, iv)
            )
            // doFinal checks the 128-bit tag, so a changed IV or ciphertext, or a different key,
            // throws here.
            cipher.doFinal(ciphertext)
        } catch (error: Throwable) {
            throw IllegalStateException(
                "Android Keystore could not decrypt the saved credentials.",
                error
            )
        }
    }

    private fun encryptionKey(): SecretKey {
        // An AndroidKeyStore instance must be loaded before any lookup. load(null) does that with
        // no password.
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        val existing = keyStore.getKey(keyAlias, null)
        // Each call reuses the key stored under keyAlias. A new key is made only when none exists,
        // and files encrypted under a lost key cannot be decrypted.
        if (existing is SecretKey) return existing

        val generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            ANDROID_KEYSTORE
        )
        // Limits the key to GCM with no padding, matching AES_GCM. The Keystore refuses other uses
        // of this key.
        generator.init(
            KeyGenParameterSpec.Builder(
                keyAlias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(AES_KEY_SIZE_BITS)
                .build()
        )
        return generator.generateKey()
    }

    /**
     * The persisted JSON shape. Its property names become the JSON keys on disk.
     */
    private data class EncryptedEnvelope(
        val version: Int,
        val iv: String,
        val ciphertext: String,
    )

    private data class EncryptedValue(
        val iv: ByteArray,
        val ciphertext: ByteArray,
    )

    private companion object {
        /**
         * Written into every envelope, and load accepts no other value.
         */
        const val STORAGE_VERSION = 1
        private const val DEFAULT_KEY_ALIAS = "tnl_login_credentials_encryption_v1"
        private const val DEFAULT_STORAGE_PATH = "credentials/login_v1.json"
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        private const val AES_GCM = "AES/GCM/NoPadding"
        private const val AES_KEY_SIZE_BITS = 256
        private const val GCM_IV_SIZE_BYTES = 12
        private const val GCM_TAG_SIZE_BITS = 128
    }
}
