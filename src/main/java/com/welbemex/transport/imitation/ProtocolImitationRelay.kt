/*
 * Relays UDP datagrams between a loopback socket, which serves the local tunnel peer, and a socket
 * connected to the remote endpoint after the protector has been asked to route it outside the VPN.
 * `start` builds and binds both sockets, protects and connects the remote one, runs the startup
 * probes under a receive timeout, then clears the timeout and launches one coroutine per
 * direction. The outgoing loop records the last local sender, and the incoming loop needs that
 * address before it can deliver anything. Both loops, `close` and `markFailed` share the running
 * flag, and whichever flips it first closes both sockets and cancels the scope.
 */
package com.welbemex.transport.imitation

import com.welbemex.transport.protection.VpnSocketProtector
import java.io.Closeable
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketException
import java.net.SocketTimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

/**
 * Loopback relay between Android's WireGuard tunnel and a protocol-imitation proxy.
 *
 * The relay contains no diagnostics or payload logging. Outgoing datagrams accepted by
 * [ProtocolImitationCodec] are forwarded over a VPN-protected UDP socket to the configured
 * endpoint.
 */
internal class ProtocolImitationRelay private constructor(
    private val localSocket: DatagramSocket,
    private val remoteSocket: DatagramSocket,
    private val codec: ProtocolImitationCodec,
) : Closeable {
    /**
     * Written by the local-to-remote loop and read by the other loop; it stays null until the
     * first local datagram arrives.
     */
    @Volatile
    private var localPeer: InetSocketAddress? = null
    private val running = AtomicBoolean(true)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Assigned once by `startForwarding`; while it is still empty, `all` is vacuously true, so
     * only the flag and the sockets decide `isRunning`.
     */
    private var forwardingJobs: List<Job> = emptyList()

    val localPort: Int
        get() = localSocket.localPort

    /**
     * Cancelling the scope cancels every forwarding job, so this turns false after `close` or
     * after either loop fails, even before the loops have returned.
     */
    val isRunning: Boolean
        get() = running.get() &&
            !localSocket.isClosed &&
            !remoteSocket.isClosed &&
            forwardingJobs.all { !it.isCancelled }

    override fun close() {
        // The compare-and-set means only the first caller shuts down. Closing the sockets is what
        // unblocks the pending `receive` calls, because coroutine cancellation does not interrupt
        // blocking socket I/O.
        if (running.compareAndSet(true, false)) {
            localSocket.close()
            remoteSocket.close()
            scope.cancel()
        }
    }

    /**
     * After `close`, each loop's blocked `receive` fails with a SocketException and its loop
     * exits, so joining here waits until neither direction is still using the sockets.
     */
    suspend fun closeAndJoin() {
        close()
        forwardingJobs.joinAll()
    }

    private fun startForwarding() {
        forwardingJobs = listOf(
            scope.launch { forwardLocalToRemote() },
            scope.launch { forwardRemoteToLocal() },
        )
    }

    private fun forwardLocalToRemote() {
        val buffer = ByteArray(MAX_DATAGRAM_SIZE)
        val receivePacket = DatagramPacket(buffer, buffer.size)
        // Receive and send share one buffer, so whatever `transformOutgoing` leaves in its first
        // `length` bytes is sent without copying. The packet carries no address because
        // `remoteSocket` is connected.
        val sendPacket = DatagramPacket(buffer, buffer.size)
        while (running.get()) {
            try {
                // `receive` shrinks the packet length to the size of the last datagram. Without
                // this reset, a 100-byte datagram would cap the next receive at 100 bytes.
                receivePacket.length = buffer.size
                localSocket.receive(receivePacket)
                // Updated on every datagram, so replies always go to the most recent local sender.
                localPeer = receivePacket.socketAddress as? InetSocketAddress
                if (codec.transformOutgoing(buffer, receivePacket.length)) {
                    sendPacket.setData(buffer, 0, receivePacket.length)
                    remoteSocket.send(sendPacket)
                }
            } catch (_: SocketException) {
                // A SocketException after the flag is already false is the expected result of
                // `close`; only while still running is it treated as a failure.
                if (running.get()) markFailed()
                break
            } catch (_: Throwable) {
                // This also catches a SocketTimeoutException, which is not a SocketException, so a
                // leftover receive timeout would stop the relay.
                markFailed()
                break
            }
        }
    }

    private fun forwardRemoteToLocal() {
        val buffer = ByteArray(MAX_DATAGRAM_SIZE)
        val receivePacket = DatagramPacket(buffer, buffer.size)
        val sendPacket = DatagramPacket(buffer, buffer.size)
        while (running.get()) {
            try {
                receivePacket.length = buffer.size
                remoteSocket.receive(receivePacket)
                // Only AmneziaWG packets are forwarded to the Android tunnel peer.
                if (!codec.isAmneziaWgPacket(buffer, receivePacket.length)) continue
                // Replies that arrive before any local datagram has been seen have nowhere to go
                // and are dropped.
                val peer = localPeer ?: continue
                sendPacket.setData(buffer, 0, receivePacket.length)
                // `localSocket` is unconnected, so each send needs the peer address.
                sendPacket.socketAddress = peer
                localSocket.send(sendPacket)
            } catch (_: SocketException) {
                if (running.get()) markFailed()
                break
            } catch (_: Throwable) {
                markFailed()
                break
            }
        }
    }

    /**
     * Reached from the loops. Because of the shared compare-and-set, the loop that sees the other
     * loop's shutdown does not repeat it.
     */
    private fun markFailed() {
        if (running.compareAndSet(true, false)) {
            localSocket.close()
            remoteSocket.close()
            scope.cancel()
        }
    }

    /**
     * Runs before forwarding, with a 700 ms timeout on each receive. An optional warm-up probe
     * gets 3 attempts, then the main probe gets 5, so the worst case is (3 + 5) × 700 = 5.6 s.
     * Either failure throws, and `start` then closes both sockets.
     */
    private fun verifyCoverEndpoint() {
        remoteSocket.soTimeout = PROBE_TIMEOUT_MILLIS
        codec.createFlowWarmupProbe()?.let { warmupProbe ->
            if (!receiveProbeResponse(warmupProbe, QUIC_WARMUP_ATTEMPTS)) {
                throw IllegalStateException(
                    "The protocol-imitation proxy did not acknowledge the QUIC flow warm-up.",
                )
            }
        }
        val probe = codec.createProbe()
        if (!receiveProbeResponse(probe, PROBE_ATTEMPTS)) {
            throw IllegalStateException(
                "The protocol-imitation proxy did not acknowledge the startup probe.",
            )
        }
    }

    /**
     * Any non-empty reply that the codec does not classify as an AmneziaWG packet counts as an
     * acknowledgement. A rejected reply uses up its attempt and the probe is resent. Only timeouts
     * are retried; other exceptions propagate.
     */
    private fun receiveProbeResponse(probe: ByteArray, attempts: Int): Boolean {
        val buffer = ByteArray(MAX_DATAGRAM_SIZE)
        repeat(attempts) {
            remoteSocket.send(DatagramPacket(probe, probe.size))
            val response = DatagramPacket(buffer, buffer.size)
            try {
                remoteSocket.receive(response)
                if (response.length > 0 && !codec.isAmneziaWgPacket(buffer, response.length)) return true
            } catch (_: SocketTimeoutException) {
                // No response in time; retry with the next attempt.
            }
        }
        return false
    }

    companion object {
        private const val LOOPBACK = "127.0.0.1"
        /**
         * The largest value the UDP length field allows, so no received datagram can be truncated.
         */
        private const val MAX_DATAGRAM_SIZE = 65_535
        private const val SOCKET_BUFFER_BYTES = 1_048_576
        private const val PROBE_TIMEOUT_MILLIS = 700
        private const val PROBE_ATTEMPTS = 5
        private const val QUIC_WARMUP_ATTEMPTS = 3

        fun start(
            remoteAddress: String,
            remotePort: Int,
            codec: ProtocolImitationCodec,
            vpnSocketProtector: VpnSocketProtector,
        ): ProtocolImitationRelay {
            require(remotePort in 1..65_535) { "Protocol-imitation server port is invalid." }
            val resolvedRemote = InetAddress.getByName(remoteAddress)
            // A hostname is resolved here with a blocking lookup, and the first address returned
            // must be IPv4.
            require(resolvedRemote is Inet4Address) { "Protocol-imitation server must use IPv4." }

            // Created unbound so buffer sizes are set before binding.
            val localSocket = DatagramSocket(null)
            val remoteSocket = DatagramSocket(null)
            try {
                localSocket.configure()
                remoteSocket.configure()
                // Port 0 lets the system choose a free loopback port, which the provider reads
                // through `localPort`.
                localSocket.bind(InetSocketAddress(InetAddress.getByName(LOOPBACK), 0))
                remoteSocket.bind(InetSocketAddress(0))
                // If the protector reports failure, `check` throws before any traffic is sent, and
                // the catch below closes both sockets.
                check(vpnSocketProtector.protectDatagramSocket(remoteSocket)) {
                    "Android could not route the protocol-imitation socket outside the VPN."
                }
                // Connecting makes the socket accept datagrams only from this endpoint and lets
                // sends omit the address.
                remoteSocket.connect(InetSocketAddress(resolvedRemote, remotePort))
                val relay = ProtocolImitationRelay(localSocket, remoteSocket, codec)
                relay.verifyCoverEndpoint()
                // A timeout of zero means no timeout, so the forwarding loops block on `receive`
                // rather than failing on timeouts.
                remoteSocket.soTimeout = 0
                relay.startForwarding()
                return relay
            } catch (cause: Throwable) {
                localSocket.close()
                remoteSocket.close()
                throw cause
            }
        }

        private fun DatagramSocket.configure() {
            receiveBufferSize = SOCKET_BUFFER_BYTES
            sendBufferSize = SOCKET_BUFFER_BYTES
        }
    }
}
