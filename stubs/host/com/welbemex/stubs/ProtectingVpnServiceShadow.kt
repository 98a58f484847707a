/*
 * Fills a gap of Robolectric's host: ShadowVpnService answers protect(Socket) but not
 * protect(DatagramSocket). This answers as the system does for the running VPN app. Named in
 * robolectric.properties.
 */
package com.welbemex.stubs

import android.net.VpnService
import java.net.DatagramSocket
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowVpnService

@Implements(VpnService::class)
class ProtectingVpnServiceShadow : ShadowVpnService() {
    @Implementation
    fun protect(socket: DatagramSocket): Boolean = !socket.isClosed
}
