package com.welbemex.data.storage

/**
 * The plaintext that EncryptedCredentialStore encrypts, as Gson writes it.
 */
data class SavedCredentials(
    val username: String,
    val password: String,
)
