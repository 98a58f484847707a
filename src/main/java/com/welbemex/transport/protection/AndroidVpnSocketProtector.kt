/*
 * Adapts VpnSocketProtector to the static TnlVpnService helpers: readiness comes from its active
 * state and every protect call is forwarded unchanged.
 */
package com.welbemex.transport.protection

import com.welbemex.vpn.TnlVpnService
import java.net.DatagramSocket
import java.net.Socket

class AndroidVpnSocketProtector : VpnSocketProtector {
    override val isReady: Boolean
        get() = TnlVpnService.isActive()

    override fun protectSocketFd(fd: Int): Boolean = TnlVpnService.protectSocketFd(fd)

    override fun protectSocket(socket: Socket): Boolean = TnlVpnService.protectSocket(socket)

    override fun protectDatagramSocket(socket: DatagramSocket): Boolean =
        TnlVpnService.protectDatagramSocket(socket)
}
