/*
 * Stand-in for the AmneziaWG library's org.amnezia.awg.backend.Tunnel, as the app implements it.
 */
package org.amnezia.awg.backend

interface Tunnel {
    enum class State { DOWN, TOGGLE, UP }

    fun getName(): String

    fun onStateChange(newState: State)

    fun isIpv4ResolutionPreferred(): Boolean?

    fun isMetered(): Boolean?
}
