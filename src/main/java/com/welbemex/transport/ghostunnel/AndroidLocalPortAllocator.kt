/*
 * Hands out loopback ports from GhostunnelConfigBuilder.LOCAL_PORT_RANGE for local transport
 * listeners. It remembers every port it has handed out until release is called, and it probes each
 * candidate by binding to it. Both public methods are synchronized over that shared set.
 */
package com.welbemex.transport.ghostunnel

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket

internal class AndroidLocalPortAllocator : LocalPortAllocator {
    private val selectedPorts = mutableSetOf<Int>()

    @Synchronized
    override fun select(preferredPort: Int?): Int {
        // A valid preferred port is tried first. A port outside the range is dropped, and distinct
        // keeps it from being probed twice.
        val candidates = sequenceOf(preferredPort)
            .filterNotNull()
            .filter { it in GhostunnelConfigBuilder.LOCAL_PORT_RANGE }
            .plus(GhostunnelConfigBuilder.LOCAL_PORT_RANGE)
            .distinct()

        // Reserved ports are skipped before probing, so the bind test runs only on ports this
        // allocator has not handed out.
        val selected = candidates.firstOrNull { port -> port !in selectedPorts && canBind(port) }
            ?: error("No free local transport port is available in 18000-18999.")
        selectedPorts.add(selected)
        return selected
    }

    @Synchronized
    override fun release(port: Int) {
        // Releasing a port that was never selected does nothing.
        selectedPorts.remove(port)
    }

    private fun canBind(port: Int): Boolean {
        return runCatching {
            // The socket is closed right after a successful bind, so the test frees the port
            // again.
            ServerSocket().use { socket ->
                socket.reuseAddress = false
                socket.bind(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port))
            }
        }.isSuccess
    }
}
