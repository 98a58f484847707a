/*
 * Remembers the last network and reports when it replaces an earlier, different one.
 */
package com.welbemex.vpn

class UnderlyingNetworkChangeDetector<T> {
    private var current: T? = null

    fun accept(network: T): Boolean {
        if (network == current) return false

        val hadUnderlyingNetwork = current != null
        current = network
        return hadUnderlyingNetwork
    }
}
