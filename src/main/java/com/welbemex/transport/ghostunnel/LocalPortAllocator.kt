/*
 * Chooses a local port, optionally a preferred one, and releases it later.
 */
package com.welbemex.transport.ghostunnel

interface LocalPortAllocator {
    fun select(preferredPort: Int? = null): Int
    fun release(port: Int)
}
