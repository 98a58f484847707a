/*
 * Stand-in for the AmneziaWG library's org.amnezia.awg.backend.TunnelActionHandler.
 */
package org.amnezia.awg.backend

interface TunnelActionHandler {
    fun runPreUp(commands: Collection<String>)

    fun runPostUp(commands: Collection<String>)

    fun runPreDown(commands: Collection<String>)

    fun runPostDown(commands: Collection<String>)
}
