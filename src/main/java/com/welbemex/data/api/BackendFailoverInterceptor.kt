/*
 * Sends OkHttp requests aimed at a configured HTTPS backend to the backend that last worked, and
 * tries one other backend after an I/O error or after a 502, 503 or 504 reply to GET or HEAD.
 * Requests for any other origin pass through unchanged. The shared preferredBackend is updated
 * after each primary success and each completed fallback call.
 */
package com.welbemex.data.api

import java.io.IOException
import java.util.concurrent.atomic.AtomicReference
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class BackendFailoverInterceptor(
    rawBackendUrls: List<String>
) : Interceptor {
    /**
     * Deduplicated after normalising; an unparsable or non-HTTPS entry throws at construction.
     */
    private val backendUrls = rawBackendUrls
        .map(::normalizeBackendUrl)
        .distinct()

    /**
     * Null for an empty list, but then backendFor never matches, so every request passes through.
     */
    private val preferredBackend = AtomicReference(backendUrls.firstOrNull())

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        val matchedBackend = backendFor(originalRequest.url()) ?: return chain.proceed(originalRequest)
        // Starts on the last working backend, or on the request's own origin when none is set.
        val primaryBackend = preferredBackend.get()?.takeIf { it in backendUrls } ?: matchedBackend
        val primaryRequest = originalRequest.newBuilder()
            .url(onBackend(originalRequest.url(), primaryBackend))
            .build()
        // With backends A, B, C and primary B, the fallback is A; C is never tried.
        val fallbackBackend = backendUrls.firstOrNull { it != primaryBackend }

        try {
            val response = chain.proceed(primaryRequest)
            // The first response is closed before the resend.
            if (fallbackBackend != null && shouldRetryOnFallback(response, originalRequest.method())) {
                response.close()
                return proceedOnFallback(chain, originalRequest, fallbackBackend)
            }
            preferredBackend.set(primaryBackend)
            return response
        } catch (primaryError: IOException) {
            // A single backend leaves nothing to switch to, so the error propagates.
            if (fallbackBackend == null) throw primaryError
            return try {
                proceedOnFallback(chain, originalRequest, fallbackBackend)
            } catch (fallbackError: IOException) {
                // Keeps the primary failure attached for diagnosis.
                fallbackError.addSuppressed(primaryError)
                throw fallbackError
            }
        }
    }

    @Throws(IOException::class)
    private fun proceedOnFallback(
        chain: Interceptor.Chain,
        originalRequest: Request,
        fallbackBackend: HttpUrl
    ): Response {
        val fallbackRequest = originalRequest.newBuilder()
            .url(onBackend(originalRequest.url(), fallbackBackend))
            .build()
        return chain.proceed(fallbackRequest).also {
            // Set whatever status the fallback returns, so the next request starts there.
            preferredBackend.set(fallbackBackend)
        }
    }

    private fun shouldRetryOnFallback(response: Response, method: String): Boolean =
        method in SAFE_RETRY_METHODS && response.code() in RETRYABLE_GATEWAY_CODES

    /**
     * Compares scheme, host and port only; any path in the backend URL is ignored.
     */
    private fun backendFor(url: HttpUrl): HttpUrl? =
        backendUrls.firstOrNull { backend ->
            backend.scheme() == url.scheme() &&
                backend.host() == url.host() &&
                backend.port() == url.port()
        }

    /**
     * Path and query stay as they are; only the origin changes.
     */
    private fun onBackend(url: HttpUrl, backend: HttpUrl): HttpUrl =
        url.newBuilder()
            .scheme(backend.scheme())
            .host(backend.host())
            .port(backend.port())
            .build()

    private companion object {
        val SAFE_RETRY_METHODS = setOf("GET", "HEAD")
        val RETRYABLE_GATEWAY_CODES = setOf(502, 503, 504)

        fun normalizeBackendUrl(rawUrl: String): HttpUrl {
            val trimmed = rawUrl.trim()
            // Lets two spellings, with and without the trailing slash, collapse under distinct().
            val normalized = if (trimmed.endsWith("/")) trimmed else "$trimmed/"
            val url = HttpUrl.parse(normalized)
                ?: throw IllegalArgumentException("Invalid backend failover URL.")
            require(url.isHttps) { "Backend failover URL must use HTTPS." }
            return url
        }
    }
}
