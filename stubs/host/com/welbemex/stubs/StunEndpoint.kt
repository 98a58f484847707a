/*
 * Stand-in for a VPN server's protocol-imitation endpoint: a UDP socket on 127.0.0.1 that answers a
 * STUN binding request (the relay's startup probe) with a binding success response carrying the
 * sender's XOR-MAPPED-ADDRESS, as a STUN server does. Tunnel packets get no answer: no VPN runs here.
 */
package com.welbemex.stubs

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicInteger

class StunEndpoint : AutoCloseable {
    private val socket = DatagramSocket(null)
    val probesAnswered = AtomicInteger()
    val port: Int get() = socket.localPort

    fun start() {
        socket.bind(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0))
        Thread({ serve() }, "stub-stun").apply { isDaemon = true }.start()
    }

    override fun close() = socket.close()

    private fun serve() {
        val buffer = ByteArray(2048)
        while (!socket.isClosed) {
            val packet = DatagramPacket(buffer, buffer.size)
            runCatching { socket.receive(packet) }.onFailure { return }
            val request = ByteBuffer.wrap(buffer, 0, packet.length)
            // A binding request: type 0x0001, the magic cookie, and a 12-byte transaction id.
            if (packet.length < 20 || request.getShort(0).toInt() != 0x0001 || request.getInt(4) != MAGIC_COOKIE) continue
            val address = packet.address.address
            val response = ByteBuffer.allocate(32)
                .putShort(0x0101).putShort(12).putInt(MAGIC_COOKIE).put(buffer, 8, 12)
                .putShort(0x0020).putShort(8).put(0).put(1)
                .putShort((packet.port xor (MAGIC_COOKIE ushr 16)).toShort())
                .putInt(ByteBuffer.wrap(address).int xor MAGIC_COOKIE)
            socket.send(DatagramPacket(response.array(), 32, packet.socketAddress))
            probesAnswered.incrementAndGet()
        }
    }

    private companion object {
        const val MAGIC_COOKIE = 0x2112A442
    }
}
