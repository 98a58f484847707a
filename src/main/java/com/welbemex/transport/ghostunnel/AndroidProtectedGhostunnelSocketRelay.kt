/*
 * Listens on a loopback port and forwards each accepted TCP connection to one remote host and
 * port, through an outbound socket that must pass the VPN socket protector before it connects.
 * start checks its arguments, tears down any earlier session, binds the listener and runs an
 * accept loop in a fresh scope. Each connection gets its own coroutine that copies bytes both
 * ways. stop shares the listener, jobs and open-socket set with start, and closes sockets before
 * it cancels jobs.
 */
package com.welbemex.transport.ghostunnel

import com.welbemex.transport.protection.VpnSocketProtector
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AndroidProtectedGhostunnelSocketRelay(
    private val connectTimeoutMillis: Int = DEFAULT_CONNECT_TIMEOUT_MILLIS,
) : ProtectedGhostunnelSocketRelay {
    override val supportsProtectedSocket: Boolean = true

    @Volatile
    private var serverSocket: ServerSocket? = null

    @Volatile
    private var acceptJob: Job? = null

    @Volatile
    private var relayScope: CoroutineScope? = null

    /**
     * A concurrent set because the accept loop, relay coroutines and stop all change it; stop
     * closes its members to unblock pending reads.
     */
    private val activeSockets = ConcurrentHashMap.newKeySet<Socket>()

    override suspend fun start(
        localPort: Int,
        remoteHost: String,
        remotePort: Int,
        vpnSocketProtector: VpnSocketProtector?,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            check(vpnSocketProtector != null && vpnSocketProtector.isReady) { "The Android VPN socket protector is not ready." }
            require(localPort in GhostunnelConfigBuilder.LOCAL_PORT_RANGE)
            require(remoteHost.isNotBlank())
            require(remotePort in 1..65535)

            // Clears any previous listener and jobs, so a second start rebinds instead of leaving
            // the old loop running.
            stop()
            val socket = ServerSocket()
            socket.reuseAddress = false
            socket.bind(InetSocketAddress(InetAddress.getByName(LOOPBACK_HOST), localPort))

            val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
            serverSocket = socket
            relayScope = scope
            acceptJob = scope.launch {
                while (isActive && !socket.isClosed) {
                    // Once stop closes the listener, accept throws; that becomes null and ends the
                    // loop quietly.
                    val inbound = runCatching { socket.accept() }.getOrNull() ?: break
                    activeSockets += inbound
                    launch {
                        // A failing connection must not end the accept loop.
                        runCatching {
                            relay(
                                inbound = inbound,
                                remoteHost = remoteHost,
                                remotePort = remotePort,
                                vpnSocketProtector = vpnSocketProtector,
                            )
                        }
                    }
                }
            }
        }.onFailure {
            stop()
        }
    }

    override suspend fun stop() {
        withContext(Dispatchers.IO) {
            val socket = serverSocket
            serverSocket = null
            // Sockets are closed before jobs are cancelled because cancellation does not interrupt
            // blocking accept or copyTo calls; closing makes them throw, so cancelAndJoin can
            // return.
            runCatching { socket?.close() }

            activeSockets.forEach { active ->
                runCatching { active.close() }
            }
            activeSockets.clear()

            val job = acceptJob
            acceptJob = null
            job?.cancelAndJoin()

            val scope = relayScope
            relayScope = null
            scope?.coroutineContext?.get(Job)?.cancelAndJoin()
        }
    }

    override suspend fun isRunning(): Boolean = withContext(Dispatchers.IO) {
        // True only while the listener is open and the accept loop has not broken out.
        serverSocket?.isClosed == false && acceptJob?.isActive == true
    }

    private suspend fun relay(
        inbound: Socket,
        remoteHost: String,
        remotePort: Int,
        vpnSocketProtector: VpnSocketProtector,
    ) {
        val outbound = Socket()
        activeSockets += outbound
        try {
            // If protectSocket returns false, the check throws before connect, and finally closes
            // both sockets.
            outbound.bind(InetSocketAddress(0))
            check(vpnSocketProtector.protectSocket(outbound)) {
                "Android refused to protect the Ghostunnel outbound socket."
            }
            outbound.connect(InetSocketAddress(remoteHost, remotePort), connectTimeoutMillis)
            coroutineScope {
                val outboundCopy = launch(Dispatchers.IO) {
                    inbound.getInputStream().copyTo(outbound.getOutputStream())
                    // Half-closing passes end of stream to the peer while the reverse direction
                    // keeps copying; joinAll returns once both directions finish.
                    runCatching { outbound.shutdownOutput() }
                }
                val inboundCopy = launch(Dispatchers.IO) {
                    outbound.getInputStream().copyTo(inbound.getOutputStream())
                    runCatching { inbound.shutdownOutput() }
                }
                joinAll(outboundCopy, inboundCopy)
            }
        } finally {
            activeSockets -= inbound
            activeSockets -= outbound
            runCatching { inbound.close() }
            runCatching { outbound.close() }
        }
    }

    private companion object {
        /**
         * Default connect timeout, so an unreachable remote fails one relay after 10 seconds
         * instead of hanging it.
         */
        const val DEFAULT_CONNECT_TIMEOUT_MILLIS = 10_000
        const val LOOPBACK_HOST = "127.0.0.1"
    }
}
