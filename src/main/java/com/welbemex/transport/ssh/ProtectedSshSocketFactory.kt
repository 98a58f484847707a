package com.welbemex.transport.ssh

import com.jcraft.jsch.SocketFactory
import com.welbemex.transport.protection.VpnSocketProtector
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Makes JSch's sockets, each protected from the VPN before it connects; close() closes them all.
 */
class ProtectedSshSocketFactory(
    private val vpnSocketProtector: VpnSocketProtector,
    private val connectTimeoutMillis: Int,
) : SocketFactory {
    private val sockets = CopyOnWriteArrayList<Socket>()

    override fun createSocket(host: String, port: Int): Socket {
        val socket = Socket()
        sockets += socket
        try {
            if (!vpnSocketProtector.protectSocket(socket)) {
                throw IOException("Android could not route the SSH socket outside the VPN.")
            }
            socket.connect(InetSocketAddress(host, port), connectTimeoutMillis)
            return socket
        } catch (error: IOException) {
            socket.close()
            sockets -= socket
            throw error
        }
    }

    override fun getInputStream(socket: Socket): InputStream = socket.getInputStream()

    override fun getOutputStream(socket: Socket): OutputStream = socket.getOutputStream()

    fun close() {
        sockets.forEach { socket -> runCatching { socket.close() } }
        sockets.clear()
    }
}
