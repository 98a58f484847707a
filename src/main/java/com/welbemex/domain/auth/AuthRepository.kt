/*
 * Signs a user in against the backend URL fixed at construction, on the IO dispatcher, returning a
 * Result instead of throwing. On success it saves a Session that carries this URL and token, which
 * AccountRepository later reads to build its request, and then saves the credentials. Each
 * failure, whether validation, network, HTTP status or a missing token, is logged as "Login
 * failure" before the Result is returned.
 */
package com.welbemex.domain.auth

import com.welbemex.data.api.LoginRequest
import com.welbemex.data.api.TnlApiClient
import com.welbemex.data.storage.CredentialStore
import com.welbemex.data.storage.Session
import com.welbemex.data.storage.SessionStore
import com.welbemex.domain.logs.LogRepository
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AuthRepository(
    private val backendUrl: String,
    private val sessionStore: SessionStore,
    private val credentialStore: CredentialStore,
    private val apiClient: TnlApiClient,
    private val logRepository: LogRepository,
) {
    suspend fun login(
        username: String,
        password: String,
    ): Result<Unit> =
        withContext(Dispatchers.IO) {
            runCatching {
                // Blank input fails before any network call; require throws
                // IllegalArgumentException, which runCatching captures.
                require(username.isNotBlank()) { "Username is required." }
                require(password.isNotBlank()) { "Password is required." }
                logRepository.info("Login requested for user $username")
                val response =
                    try {
                        val api = apiClient.create(backendUrl)
                        api.login(
                            LoginRequest(
                                username = username.trim(),
                                password = password,
                            ),
                        )
                    } catch (exception: IOException) {
                        throw IllegalStateException("Unable to reach the TNL service.", exception)
                    }
                if (!response.isSuccessful) {
                    val message =
                        if (response.code() == 401) {
                            "Login failed: unauthorized."
                        } else {
                            "Login failed: HTTP ${response.code()}."
                        }
                    throw IllegalStateException(message)
                }
                val body = response.body() ?: throw IllegalStateException("Login failed: empty response.")
                val accessToken =
                    body.accessToken
                        ?: throw IllegalStateException("Login failed: missing access token.")
                // A null token and a blank one fail with the same message.
                if (accessToken.isBlank()) {
                    throw IllegalStateException("Login failed: missing access token.")
                }
                // An absent or blank token type defaults to "bearer", which AccountRepository
                // capitalizes into the header scheme.
                val tokenType = body.tokenType?.takeIf { it.isNotBlank() } ?: "bearer"
                sessionStore.save(Session(accessToken, tokenType, backendUrl))
                credentialStore.save(username = username, password = password)
                logRepository.info("Login success")
            }.onFailure { error ->
                logRepository.error("Login failure", error)
            }
        }
}
