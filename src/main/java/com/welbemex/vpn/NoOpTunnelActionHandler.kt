/*
 * Gives the tunnel backend an action handler that ignores every pre-up, post-up, pre-down and
 * post-down command collection.
 */
package com.welbemex.vpn

import org.amnezia.awg.backend.TunnelActionHandler

internal object NoOpTunnelActionHandler : TunnelActionHandler {
    override fun runPreUp(commands: Collection<String>) = Unit

    override fun runPostUp(commands: Collection<String>) = Unit

    override fun runPreDown(commands: Collection<String>) = Unit

    override fun runPostDown(commands: Collection<String>) = Unit
}
