/*
 * Fetches the signed-in user's account status from the backend URL stored in the session, running
 * on the IO dispatcher and returning a Result instead of throwing. A missing session, an
 * IOException from the call, a non-success HTTP code and an empty body each become an
 * IllegalStateException whose message is meant for display.
 */
package com.welbemex.domain.account

import com.google.gson.JsonParser
import com.welbemex.data.api.AccountStatusResponse
import com.welbemex.data.api.TnlApiClient
import com.welbemex.data.storage.Session
import com.welbemex.data.storage.SessionStore
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AccountRepository(
    private val sessionStore: SessionStore,
    private val apiClient: TnlApiClient,
) {
    suspend fun load(): Result<AccountStatusResponse> =
        withContext(Dispatchers.IO) {
            runCatching {
                val session =
                    sessionStore.session.value
                        ?: throw IllegalStateException("Sign in to view subscription status.")
                val response =
                    try {
                        val api = apiClient.create(session.backendUrl)
                        api.accountStatus(authorizationHeader(session))
                    } catch (exception: IOException) {
                        throw IllegalStateException("Unable to reach the TNL service.", exception)
                    }
                if (!response.isSuccessful) {
                    // Uses the "message" field of a JSON error body, then "error"; a body that
                    // fails to parse as a JSON object gives null, so the HTTP code text is used
                    // instead, e.g. "Account status failed: HTTP 500."
                    val errorMessage =
                        response.errorBody()?.string()?.let { body ->
                            runCatching {
                                val json = JsonParser.parseString(body).asJsonObject
                                json.get("message")?.asString ?: json.get("error")?.asString
                            }.getOrNull()
                        }
                    throw IllegalStateException(errorMessage ?: "Account status failed: HTTP ${response.code()}.")
                }
                response.body() ?: throw IllegalStateException("Account status response was empty.")
            }
        }

    private fun authorizationHeader(session: Session): String {
        // Only the first character is capitalized, so a stored "bearer" yields the header "Bearer
        // <token>".
        val tokenType =
            session.tokenType
                .replaceFirstChar { char -> char.uppercase() }
        return "$tokenType ${session.accessToken}"
    }
}
