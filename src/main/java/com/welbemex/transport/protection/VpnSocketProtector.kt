/*
 * Contract for excluding sockets from the VPN; only descriptor protection is required, and the
 * object overloads report failure by default.
 */
package com.welbemex.transport.protection

import java.net.DatagramSocket
import java.net.Socket

interface VpnSocketProtector {
    val isReady: Boolean

    fun protectSocketFd(fd: Int): Boolean

    fun protectSocket(socket: Socket): Boolean = false

    fun protectDatagramSocket(socket: DatagramSocket): Boolean = false
}
