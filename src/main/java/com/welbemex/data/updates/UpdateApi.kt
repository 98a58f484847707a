/*
 * Retrofit endpoint that fetches the latest Android client update for a channel and current
 * version.
 */
package com.welbemex.data.updates

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

interface UpdateApi {
    @GET("client-updates/android/latest")
    suspend fun latest(
        @Query("channel") channel: String,
        @Query("current_version") currentVersion: String,
    ): Response<ClientUpdateInfo>
}
