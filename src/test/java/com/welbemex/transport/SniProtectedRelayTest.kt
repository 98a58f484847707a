/*
 * Checks that AndroidSniProtectedRelay closes the client connection when its upstream connect
 * fails, rather than leaving the client waiting. The relay listens on a local port with a
 * protector that approves every socket, and it is stopped in finally whatever the outcome.
 */
package com.welbemex.transport

import com.welbemex.domain.logs.LogRepository
import com.welbemex.domain.transport.SniCandidateConfig
import com.welbemex.transport.protection.VpnSocketProtector
import com.welbemex.transport.sni.AndroidSniProtectedRelay
import java.net.ServerSocket
import java.net.Socket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class SniProtectedRelayTest {
    /**
     * Approves every socket, so protection cannot be why the connect fails.
     */
    private val protector = object : VpnSocketProtector {
        override val isReady = true
        override fun protectSocketFd(fd: Int) = true
        override fun protectSocket(socket: Socket) = true
    }

    @Test
    fun aConnectionIsClosedWhenTheServerCannotBeReached() = runBlocking {
        val relay = AndroidSniProtectedRelay(LogRepository(), connectTimeoutMillis = 2_000)
        // Binding port 0 and closing it at once yields a local port with nothing listening, which
        // makes the upstream connect fail.
        val closedPort = ServerSocket(0).use { it.localPort }
        val relayPort = ServerSocket(0).use { it.localPort }
        relay.start(relayPort, "127.0.0.1", closedPort, SniCandidateConfig("a", "cdn.example", "chrome", 1), protector).getOrThrow()
        try {
            Socket("127.0.0.1", relayPort).use { client ->
                client.soTimeout = 5_000
                client.getOutputStream().write(byteArrayOf(1, 2, 3))
                // -1 means the relay closed the stream without sending anything back.
                assertEquals(-1, client.getInputStream().read())
            }
        } finally {
            relay.stop()
        }
    }
}
