/*
 * Stand-in for the app's backend server (TnlApiService, UpdateApi and the APK download), served over
 * HTTPS on 127.0.0.1:443 by okhttp3's MockWebServer; this Dispatcher computes every answer from
 * backend-data.json beside it: tokens, sessions, addresses, key checks, client_update_required and
 * the release's size and SHA-256. The app keeps its URLs: stubs/hosts points their names here.
 */
package com.welbemex.stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.annotations.SerializedName
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.amnezia.awg.crypto.KeyPair

class StubBackend(private val directory: File = File("stubs")) : AutoCloseable {
    class Totals(@SerializedName("rx_bytes") val rx: Long = 0, @SerializedName("tx_bytes") val tx: Long = 0)
    class Usage(val today: Totals = Totals(), @SerializedName("current_month") val currentMonth: Totals = Totals())
    class Subscription(
        val plan: String = "",
        val status: String = "",
        @SerializedName("entitlement_days") val entitlementDays: Int = 0,
        @SerializedName("starts_at") val startsAt: String? = null,
        @SerializedName("expires_at") val expiresAt: String? = null,
        @SerializedName("max_concurrent_sessions") val maxSessions: Int = 1,
    )
    class User(val username: String = "", val password: String = "", val active: Boolean = true, val subscription: Subscription? = null, val usage: Usage = Usage())
    class Server(val id: Long = 0, val name: String? = null, val available: Boolean = true, @SerializedName("max_users") val maxUsers: Int = 0)
    class Release(
        var channel: String = "stable",
        var version: String = "",
        @SerializedName("minimum_supported_version") var minimumVersion: String = "",
        val file: String = "",
        @SerializedName("release_notes") val releaseNotes: String? = null,
        @SerializedName("published_at") val publishedAt: String? = null,
    )
    class Data(val users: List<User> = emptyList(), val servers: List<Server> = emptyList(), val release: Release = Release())

    /** One live connection: which user's device, on which server, with which address. */
    class Connection(val username: String, val deviceId: String, val publicKey: String, val serverId: Long, val address: String)

    val data: Data = Gson().fromJson(File(directory, "backend-data.json").readText(), Data::class.java)
    val stun = StunEndpoint()
    val connections = CopyOnWriteArrayList<Connection>()
    /** Every connect body and every benchmark upload, as received. */
    val connectRequests = CopyOnWriteArrayList<JsonObject>()
    val benchmarkUploads = CopyOnWriteArrayList<JsonObject>()
    val requestPaths = CopyOnWriteArrayList<String>()
    val rangeRequests = CopyOnWriteArrayList<String>()

    private val gson = Gson()
    private val tokens = mutableMapOf<String, String>()
    private val addresses = mutableMapOf<String, String>()
    private val serverKeys = KeyPair()
    private val random = SecureRandom()
    private val headers = generateSequence { random.nextInt().toLong() and 0xFFFF_FFFFL }.filter { it > 4 }.distinct().take(4).toList()
    private val server = MockWebServer()

    fun start(): StubBackend {
        server.useHttps(serverSsl(directory).socketFactory, false)
        server.setDispatcher(object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this@StubBackend) { answer(request) }
        })
        stun.start()
        server.start(InetAddress.getByName("127.0.0.1"), 443)
        return this
    }

    override fun close() {
        server.shutdown()
        stun.close()
    }

    private fun answer(request: RecordedRequest): MockResponse {
        val path = request.path.substringBefore('?')
        requestPaths += path
        return when ("${request.method} $path") {
            "POST /auth/login" -> login(json(request))
            "GET /account/status" -> signedIn(request) { accountStatus(it) }
            "GET /vpn/servers" -> signedIn(request) { user -> ok(data.servers.map { serverJson(it) }) }
            "POST /vpn/connect" -> signedIn(request) { connect(it, json(request)) }
            "POST /vpn/disconnect" -> signedIn(request) { disconnect(it, json(request)) }
            "POST /vpn/benchmark-results" -> signedIn(request) { benchmarkUploads += json(request); ok(mapOf("id" to benchmarkUploads.size, "status" to "stored")) }
            "GET /client-updates/android/latest" -> latestRelease(request)
            "GET /downloads/${data.release.file}" -> download(request)
            else -> message(404, "Not found.")
        }
    }

    private fun login(body: JsonObject): MockResponse {
        val user = data.users.firstOrNull { it.username == body.string("username") && it.password == body.string("password") }
            ?: return message(401, "Invalid username or password.")
        val token = UUID.randomUUID().toString()
        tokens[token] = user.username
        return ok(mapOf("access_token" to token, "token_type" to "bearer"))
    }

    private fun signedIn(request: RecordedRequest, answer: (User) -> MockResponse): MockResponse {
        val header = request.getHeader("Authorization").orEmpty()
        val username = tokens[header.removePrefix("Bearer ")].takeIf { header.startsWith("Bearer ") }
            ?: return message(401, "Not signed in.")
        return answer(data.users.first { it.username == username })
    }

    private fun accountStatus(user: User): MockResponse {
        val subscription = user.subscription
        val active = connections.count { it.username == user.username }
        val maximum = subscription?.maxSessions ?: 0
        fun totals(value: Totals) = mapOf("rx_bytes" to value.rx, "tx_bytes" to value.tx, "total_bytes" to value.rx + value.tx)
        return ok(
            mapOf(
                "user" to mapOf("username" to user.username, "active" to user.active),
                "subscription" to subscription?.let {
                    val remaining = it.expiresAt?.let { expiry -> Instant.parse(expiry).epochSecond - Instant.now().epochSecond } ?: 0L
                    mapOf(
                        "plan" to it.plan, "status" to it.status, "entitlement_days" to it.entitlementDays,
                        "starts_at" to it.startsAt, "expires_at" to it.expiresAt,
                        "remaining_seconds" to maxOf(0L, remaining), "max_concurrent_sessions" to it.maxSessions,
                    )
                },
                "connections" to mapOf("active_sessions" to active, "max_concurrent_sessions" to maximum, "available_sessions" to maxOf(0, maximum - active)),
                "usage" to mapOf("today" to totals(user.usage.today), "current_month" to totals(user.usage.currentMonth)),
            ),
        )
    }

    private fun serverJson(server: Server) = mapOf(
        "id" to server.id, "name" to server.name, "available" to server.available,
        "current_users" to connections.count { it.serverId == server.id }, "max_users" to server.maxUsers,
    )

    private fun connect(user: User, body: JsonObject): MockResponse {
        connectRequests += body
        if (compareVersions(body.string("client_version").orEmpty(), data.release.minimumVersion) < 0) {
            return error(426, "client_update_required")
        }
        val subscription = user.subscription?.takeIf { it.status == "active" } ?: return message(403, "No active subscription.")
        val publicKey = body.string("public_key").orEmpty()
        if (runCatching { Base64.getDecoder().decode(publicKey).size }.getOrDefault(0) != 32) return message(400, "Invalid public_key.")
        val deviceId = body.string("device_id")?.takeIf(String::isNotBlank) ?: return message(400, "device_id is required.")
        val requestedId = body.get("server_id")?.takeUnless { it.isJsonNull }?.asLong
        val chosen = if (requestedId == null) {
            data.servers.filter { it.available }.minByOrNull { server -> connections.count { it.serverId == server.id } }
        } else {
            data.servers.firstOrNull { it.id == requestedId }
        } ?: return message(404, "Server not found.")
        if (!chosen.available) return message(409, "Server is unavailable.")
        connections.removeAll { it.username == user.username && it.deviceId == deviceId }
        if (connections.count { it.username == user.username } >= subscription.maxSessions) return message(409, "Too many active sessions.")
        if (connections.count { it.serverId == chosen.id } >= chosen.maxUsers) return message(409, "Server is full.")
        val address = addresses.getOrPut(deviceId) { "10.66.0.${addresses.size + 2}/32" }
        connections += Connection(user.username, deviceId, publicKey, chosen.id, address)
        val wireGuard = mapOf(
            "server" to "127.0.0.1",
            "server_public_key" to serverKeys.publicKey.toBase64(),
            "assigned_ip" to address,
            "dns" to "10.66.0.1",
            "endpoint" to "127.0.0.1:51820",
            "allowed_ips" to "0.0.0.0/0, ::/0",
            "persistent_keepalive" to 25,
            "protocol" to "amneziawg",
            "mtu" to 1280,
            "amneziawg" to mapOf(
                "jc" to 4, "jmin" to 40, "jmax" to 70, "s1" to 68, "s2" to 149, "s3" to 32, "s4" to 16,
                "h1" to headers[0], "h2" to headers[1], "h3" to headers[2], "h4" to headers[3],
            ),
        )
        val transport = mapOf("type" to "imitation_stun", "server_addr" to "127.0.0.1", "server_port" to stun.port, "protocol" to "udp", "mtu" to 1280)
        return ok(mapOf("wireguard" to wireGuard, "transports" to listOf(transport)))
    }

    private fun disconnect(user: User, body: JsonObject): MockResponse {
        val removed = connections.removeAll { it.username == user.username && it.publicKey == body.string("public_key") }
        return if (removed) ok(mapOf("status" to "disconnected")) else message(404, "No such connection.")
    }

    private fun latestRelease(request: RecordedRequest): MockResponse {
        val url = request.requestUrl
        val release = data.release
        if (url.queryParameter("channel") != release.channel) return MockResponse().setResponseCode(204)
        val current = url.queryParameter("current_version").orEmpty()
        val apk = File(directory, release.file)
        val sha256 = MessageDigest.getInstance("SHA-256").digest(apk.readBytes()).joinToString("") { "%02x".format(it) }
        return ok(
            mapOf(
                "platform" to "android", "channel" to release.channel, "current_version" to current,
                "latest_version" to release.version, "minimum_supported_version" to release.minimumVersion,
                "update_available" to (compareVersions(release.version, current) > 0),
                "mandatory" to (compareVersions(current, release.minimumVersion) < 0),
                "download_url" to "https://backend-one.example/downloads/${release.file}",
                "file_name" to release.file, "file_size_bytes" to apk.length(), "sha256" to sha256,
                "release_notes" to release.releaseNotes, "published_at" to release.publishedAt,
            ),
        )
    }

    /** The APK, or from the offset of a "bytes=N-" Range header on with 206. */
    private fun download(request: RecordedRequest): MockResponse {
        val bytes = File(directory, data.release.file).readBytes()
        request.getHeader("Range")?.let { rangeRequests += it }
        // Only the start of the Range is read, so "bytes=0-99" still gets every byte from 0 to the
        // end with 206, and a suffix range such as "bytes=-500", having no start, gets the whole
        // file with 200. Under HTTP's Range rules, a server that honours a range sends just the
        // bytes it names.
        val start = request.getHeader("Range")?.removePrefix("bytes=")?.substringBefore('-')?.toIntOrNull()
            ?: return MockResponse().setBody(Buffer().write(bytes)).setHeader("Content-Type", APK_TYPE)
        if (start >= bytes.size) return MockResponse().setResponseCode(416)
        return MockResponse().setResponseCode(206)
            .setHeader("Content-Range", "bytes $start-${bytes.size - 1}/${bytes.size}")
            .setHeader("Content-Type", APK_TYPE)
            .setBody(Buffer().write(bytes, start, bytes.size - start))
    }

    private fun json(request: RecordedRequest): JsonObject =
        runCatching { JsonParser.parseString(request.body.readUtf8()).asJsonObject }.getOrElse { JsonObject() }

    private fun JsonObject.string(name: String): String? = get(name)?.takeUnless { it.isJsonNull }?.asString

    private fun ok(body: Any): MockResponse =
        MockResponse().setHeader("Content-Type", "application/json").setBody(gson.toJson(body))

    private fun message(code: Int, text: String) = ok(mapOf("message" to text)).setResponseCode(code)

    private fun error(code: Int, text: String) = ok(mapOf("error" to text)).setResponseCode(code)

    companion object {
        private val PASSWORD = "changeit".toCharArray()
        private const val APK_TYPE = "application/vnd.android.package-archive"

        /** The server side of TLS with the stub's certificate (backend-one/two.example). */
        fun serverSsl(directory: File = File("stubs")): SSLContext {
            val keyStore = KeyStore.getInstance("PKCS12").apply {
                File(directory, "backend.p12").inputStream().use { load(it, PASSWORD) }
            }
            val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, PASSWORD) }.keyManagers
            return SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
        }

        private fun compareVersions(a: String, b: String): Int {
            val left = a.split('.').map { it.toIntOrNull() ?: 0 }
            val right = b.split('.').map { it.toIntOrNull() ?: 0 }
            return (0 until maxOf(left.size, right.size)).map { left.getOrElse(it) { 0 }.compareTo(right.getOrElse(it) { 0 }) }
                .firstOrNull { it != 0 } ?: 0
        }
    }
}
