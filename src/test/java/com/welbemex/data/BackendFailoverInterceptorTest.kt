package com.welbemex.data

import com.welbemex.data.api.BackendFailoverInterceptor
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class BackendFailoverInterceptorTest {
    /** Answers each host with the given status, or throws for "down"; records the hosts asked. */
    private class Chain(private val request: Request, private val answers: Map<String, Int?>, val asked: MutableList<String>) : Interceptor.Chain {
        override fun request() = request
        override fun proceed(request: Request): Response {
            asked += request.url().host()
            val code = answers[request.url().host()] ?: throw IOException("down")
            return Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(code).message("")
                .body(ResponseBody.create(MediaType.parse("text/plain"), "")).build()
        }
        override fun connection() = null
        override fun call() = throw UnsupportedOperationException()
        override fun connectTimeoutMillis() = 0
        override fun withConnectTimeout(timeout: Int, unit: TimeUnit) = this
        override fun readTimeoutMillis() = 0
        override fun withReadTimeout(timeout: Int, unit: TimeUnit) = this
        override fun writeTimeoutMillis() = 0
        override fun withWriteTimeout(timeout: Int, unit: TimeUnit) = this
    }

    private val interceptor = BackendFailoverInterceptor(listOf("https://one.example", " https://two.example/ ", "https://one.example/"))

    private fun send(method: String, url: String, answers: Map<String, Int?>): Pair<Int, List<String>> {
        val body = if (method == "POST") RequestBody.create(null, ByteArray(0)) else null
        val asked = mutableListOf<String>()
        val code = interceptor.intercept(Chain(Request.Builder().url(url).method(method, body).build(), answers, asked)).code()
        return code to asked
    }

    @Test
    fun gatewayErrorsRetryOnlySafeMethodsAndTheFallbackBecomesPreferred() {
        assertEquals(503 to listOf("one.example"), send("POST", "https://one.example/vpn/connect", mapOf("one.example" to 503, "two.example" to 200)))
        assertEquals(200 to listOf("one.example", "two.example"), send("GET", "https://one.example/vpn/servers", mapOf("one.example" to 503, "two.example" to 200)))
        // The fallback that answered is tried first from now on, even for a request to the first backend.
        assertEquals(200 to listOf("two.example"), send("GET", "https://one.example/account/status", mapOf("one.example" to 200, "two.example" to 200)))
        assertEquals(404 to listOf("two.example"), send("GET", "https://two.example/x", mapOf("two.example" to 404, "one.example" to 200)))
    }

    @Test
    fun networkFailuresFallBackForAnyMethodAndOtherHostsPassThrough() {
        assertEquals(200 to listOf("one.example", "two.example"), send("POST", "https://one.example/auth/login", mapOf("two.example" to 200)))
        assertEquals(200 to listOf("elsewhere.example"), send("GET", "https://elsewhere.example/", mapOf("elsewhere.example" to 200)))
        val failure = assertThrows(IOException::class.java) { send("GET", "https://two.example/", emptyMap()) }
        assertEquals(1, failure.suppressed.size)
        assertThrows(IllegalArgumentException::class.java) { BackendFailoverInterceptor(listOf("http://one.example")) }
    }
}
