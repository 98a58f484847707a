/*
 * Fetches update information from the backend and turns transport and HTTP outcomes into either a
 * ClientUpdateInfo or an IllegalStateException.
 */
package com.welbemex.data.updates

import com.welbemex.data.api.TnlApiClient
import java.io.IOException

class UpdateRepository(
    private val backendUrl: String,
    private val apiClient: TnlApiClient,
) : UpdateChecker {
    /**
     * Convenience overload that always checks the stable channel.
     */
    suspend fun checkForUpdates(currentVersion: String): ClientUpdateInfo = checkForUpdates(currentVersion, "stable")

    override suspend fun checkForUpdates(currentVersion: String, channel: String): ClientUpdateInfo {
        val response = try {
            // Only an IOException is wrapped; other exceptions from building the API or making the
            // call propagate unchanged.
            val api = apiClient.createUpdateApi(backendUrl)
            api.latest(channel, currentVersion)
        } catch (error: IOException) {
            throw IllegalStateException("Unable to check for app updates.", error)
        }
        // 204 means no update information is available for this version
        if (response.code() == 204) {
            return ClientUpdateInfo(
                platform = "android",
                channel = channel,
                currentVersion = currentVersion,
            )
        }
        // Any other non-2xx status fails with its code, so a 404 gives "HTTP 404". A 2xx response
        // with a null body fails separately below.
        if (!response.isSuccessful) {
            throw IllegalStateException("Update check failed: HTTP ${response.code()}.")
        }
        return response.body() ?: throw IllegalStateException("Update check returned an empty response.")
    }
}
