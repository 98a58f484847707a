/*
 * Holds the chosen loopback port together with the ghostunnel command-line arguments built for it.
 */
package com.welbemex.transport.ghostunnel

data class GhostunnelLaunchConfig(
    val localPort: Int,
    val ghostunnelArguments: List<String>,
)
