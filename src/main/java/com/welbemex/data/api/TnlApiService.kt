/*
 * Declares the backend endpoints as Retrofit suspend functions whose relative paths resolve under
 * the slash-terminated base URL given to TnlApiClient. Login sends no token; every other call
 * passes the Authorization header value exactly as the caller supplies it. Each returns a Response
 * wrapper, so non-2xx statuses arrive as results rather than exceptions.
 */
package com.welbemex.data.api

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST

interface TnlApiService {
    @POST("auth/login")
    suspend fun login(@Body request: LoginRequest): Response<LoginResponse>

    @GET("account/status")
    suspend fun accountStatus(
        @Header("Authorization") authorization: String
    ): Response<AccountStatusResponse>

    @GET("vpn/servers")
    suspend fun vpnServers(
        @Header("Authorization") authorization: String
    ): Response<List<VpnServerDto>>

    @POST("vpn/benchmark-results")
    suspend fun uploadBenchmarkResults(
        @Header("Authorization") authorization: String,
        @Body request: VpnBenchmarkUploadRequest
    ): Response<VpnBenchmarkUploadResponse>

    @POST("vpn/connect")
    suspend fun connect(
        @Header("Authorization") authorization: String,
        @Body request: VpnConnectRequest
    ): Response<VpnConnectResponse>

    @POST("vpn/disconnect")
    suspend fun disconnect(
        @Header("Authorization") authorization: String,
        @Body request: VpnDisconnectRequest
    ): Response<VpnDisconnectResponse>
}
