/*
 * Holds the local listen host, an optional suggested port, a target host and port, and a
 * server-name override.
 */
package com.welbemex.domain.transport

data class GhostunnelClientConfig(
    val listenHost: String,
    val suggestedListenPort: Int?,
    val targetHost: String,
    val targetPort: Int,
    val overrideServerName: String
)
