/*
 * Reports a started transport's type, WireGuard endpoint (local port 51820 by default), bypass
 * flag and optional MTU override.
 */
package com.welbemex.domain.transport

data class TransportStartResult(
    val transportType: TransportType,
    val wireGuardEndpoint: String = "127.0.0.1:51820",
    val requiresTnlAppVpnBypass: Boolean = false,
    val wireGuardMtuOverride: Int? = null
)
