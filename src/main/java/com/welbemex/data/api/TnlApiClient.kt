package com.welbemex.data.api

import com.welbemex.data.updates.UpdateApi
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

class TnlApiClient(
    platform: String = "android",
    version: String = "unknown",
    channel: String = "stable",
    backendUrls: List<String> = emptyList()
) {
    private val backendFailoverInterceptor = BackendFailoverInterceptor(backendUrls)
    /**
     * Interceptors run in the order added, so the failover interceptor sees each request before
     * these headers are set; header() replaces any existing value under the same name.
     */
    private val httpClient = OkHttpClient.Builder()
        .addInterceptor(backendFailoverInterceptor)
        .addInterceptor { chain ->
            val request = chain.request().newBuilder()
                .header("X-TNL-Platform", platform)
                .header("X-TNL-Version", version)
                .header("X-TNL-Channel", channel)
                .build()
            chain.proceed(request)
        }
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    fun create(baseUrl: String): TnlApiService {
        val normalizedBaseUrl = normalizeBaseUrl(baseUrl)
        val retrofit = Retrofit.Builder()
            .baseUrl(normalizedBaseUrl)
            .client(httpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        return retrofit.create(TnlApiService::class.java)
    }

    fun createUpdateApi(baseUrl: String): UpdateApi {
        val normalizedBaseUrl = normalizeBaseUrl(baseUrl)
        val retrofit = Retrofit.Builder()
            .baseUrl(normalizedBaseUrl)
            .client(httpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        return retrofit.create(UpdateApi::class.java)
    }

    private fun normalizeBaseUrl(rawBaseUrl: String): String {
        val trimmed = rawBaseUrl.trim()
        require(trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
            "Backend URL must start with http:// or https://"
        }
        // Retrofit requires base URLs to end with a slash
        return if (trimmed.endsWith("/")) trimmed else "$trimmed/"
    }
}
