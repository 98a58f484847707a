/*
 * Plain stand-in for the AmneziaWG library's GoBackend, the tunnel device itself: it tunnels no
 * packets. It keeps the state each tunnel was set to (telling the tunnel through onStateChange) and,
 * for the peers of the config it brought up, reports as the latest handshake the time it came up,
 * renewed every 120 s while it stays up (WireGuard's rekey interval). A peer it lacks gives null.
 */
package org.amnezia.awg.backend

import android.content.Context
import org.amnezia.awg.config.Config
import org.amnezia.awg.crypto.Key

class GoBackend(context: Context, private val actionHandler: TunnelActionHandler) {
    private class Running(val config: Config, val upAtEpochMillis: Long)

    class PeerStats(private val handshakeEpochMillis: Long) {
        fun latestHandshakeEpochMillis(): Long = handshakeEpochMillis
    }

    class Statistics(private val peers: Map<Key, PeerStats>) {
        fun peer(key: Key): PeerStats? = peers[key]
    }

    private val running = mutableMapOf<String, Running>()

    @Synchronized
    fun getState(tunnel: Tunnel): Tunnel.State = if (tunnel.getName() in running) Tunnel.State.UP else Tunnel.State.DOWN

    @Synchronized
    fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        val target = if (state == Tunnel.State.TOGGLE) {
            if (getState(tunnel) == Tunnel.State.UP) Tunnel.State.DOWN else Tunnel.State.UP
        } else {
            state
        }
        if (target == Tunnel.State.UP) {
            requireNotNull(config) { "A tunnel needs a config to come up." }
            actionHandler.runPreUp(emptyList())
            running[tunnel.getName()] = Running(config, System.currentTimeMillis())
            actionHandler.runPostUp(emptyList())
        } else if (tunnel.getName() in running) {
            actionHandler.runPreDown(emptyList())
            running.remove(tunnel.getName())
            actionHandler.runPostDown(emptyList())
        }
        tunnel.onStateChange(target)
        return target
    }

    @Synchronized
    fun getStatistics(tunnel: Tunnel): Statistics {
        val up = running[tunnel.getName()] ?: return Statistics(emptyMap())
        val now = System.currentTimeMillis()
        val latest = up.upAtEpochMillis + (now - up.upAtEpochMillis) / REKEY_MILLIS * REKEY_MILLIS
        return Statistics(up.config.peers.associate { it.publicKey to PeerStats(latest) })
    }

    private companion object {
        const val REKEY_MILLIS = 120_000L
    }
}
