/*
 * Suspending contract to load, save and clear stored login credentials.
 */
package com.welbemex.data.storage

interface CredentialStore {
    suspend fun load(): SavedCredentials?
    suspend fun save(username: String, password: String)
    suspend fun clear()
}
