/*
 * Runs one AmneziaWG tunnel through a Go backend that is created on first use, and logs each state
 * change. start parses a config and brings the tunnel up, stop brings it down, and the handshake
 * methods read per-peer statistics for the server's public key. Every method acts on the same
 * tunnel object, so the handshake checks only find data after start.
 */
package com.welbemex.vpn

import android.content.Context
import android.os.SystemClock
import com.welbemex.domain.logs.LogRepository
import java.io.ByteArrayInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.amnezia.awg.backend.GoBackend
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.config.Config
import org.amnezia.awg.crypto.Key

class WireGuardTunnelManager(
    context: Context,
    private val logRepository: LogRepository,
) {
    private val appContext = context.applicationContext

    private val backend: GoBackend by lazy {
        GoBackend(appContext, NoOpTunnelActionHandler)
    }

    private val tunnel = TnlTunnel { state ->
        logRepository.info("WireGuard tunnel state: $state")
    }

    suspend fun start(configText: String) {
        withContext(Dispatchers.IO) {
            val config = Config.parse(ByteArrayInputStream(configText.toByteArray(Charsets.UTF_8)))
            val state = backend.setState(tunnel, Tunnel.State.UP, config)
            // Both the state returned by setState and a fresh query must be UP; otherwise an
            // IllegalStateException is thrown.
            check(state == Tunnel.State.UP && backend.getState(tunnel) == Tunnel.State.UP) {
                "WireGuard tunnel did not reach UP state."
            }
        }
    }

    suspend fun stop(): Tunnel.State = withContext(Dispatchers.IO) {
        backend.setState(tunnel, Tunnel.State.DOWN, null)
    }

    /**
     * Any exception from the backend is reported as not running instead of being thrown.
     */
    fun isRunning(): Boolean {
        return runCatching {
            backend.getState(tunnel) == Tunnel.State.UP
        }.getOrDefault(false)
    }

    suspend fun waitForRecentHandshake(
        serverPublicKey: String,
        tunnelStartedAtEpochMillis: Long,
        timeoutMillis: Long,
    ): Long = withContext(Dispatchers.IO) {
        val key = Key.fromBase64(serverPublicKey)
        logRepository.info("Waiting for WireGuard handshake")
        // Returns elapsedRealtime, a monotonic clock rather than epoch time, when the first
        // accepted handshake is seen. On timeout it throws with whole seconds, so 15_500 ms reads
        // as 15.
        withTimeoutOrNull<Long>(timeoutMillis) {
            while (true) {
                val statistics = backend.getStatistics(tunnel)
                // A peer missing from the statistics counts as handshake time 0.
                val latestHandshake = statistics.peer(key)?.latestHandshakeEpochMillis() ?: 0L
                // A tunnel started at 10_000 accepts handshakes at 8_000 or later.
                if (latestHandshake >= tunnelStartedAtEpochMillis - CLOCK_TOLERANCE_MILLIS) {
                    return@withTimeoutOrNull SystemClock.elapsedRealtime()
                }
                delay(HANDSHAKE_POLL_MILLIS)
            }
            // The loop only ends through the return above; this gives the block its Long type.
            @Suppress("UNREACHABLE_CODE")
            error("The handshake poll ended without a result.")
        } ?: throw IllegalStateException(
            "WireGuard handshake was not received within ${timeoutMillis / 1000} seconds.",
        )
    }

    suspend fun hasRecentHandshake(
        serverPublicKey: String,
        maxAgeMillis: Long,
        nowEpochMillis: Long = System.currentTimeMillis(),
    ): Boolean = withContext(Dispatchers.IO) {
        // Key parsing or statistics failures are logged and give false.
        runCatching {
            val key = Key.fromBase64(serverPublicKey)
            val statistics = backend.getStatistics(tunnel)
            val latestHandshake = statistics.peer(key)?.latestHandshakeEpochMillis() ?: 0L
            // With now 100_000, handshake 70_000 and maxAge 30_000 this is true; 0 always fails.
            latestHandshake > 0L && nowEpochMillis - latestHandshake <= maxAgeMillis
        }.getOrElse { error ->
            logRepository.error("WireGuard handshake freshness check failed", error)
            false
        }
    }

    private companion object {
        const val CLOCK_TOLERANCE_MILLIS = 2_000L
        const val HANDSHAKE_POLL_MILLIS = 250L
    }
}
