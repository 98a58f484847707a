/*
 * Presents the backend with a tunnel named "tnl" that forwards every state change to the given
 * callback, prefers IPv4 resolution and reports itself unmetered.
 */
package com.welbemex.vpn

import org.amnezia.awg.backend.Tunnel

internal class TnlTunnel(
    private val onStateChanged: (Tunnel.State) -> Unit,
) : Tunnel {
    override fun getName(): String = "tnl"

    override fun onStateChange(newState: Tunnel.State) {
        onStateChanged(newState)
    }

    override fun isIpv4ResolutionPreferred(): Boolean? = true

    override fun isMetered(): Boolean? = false
}
