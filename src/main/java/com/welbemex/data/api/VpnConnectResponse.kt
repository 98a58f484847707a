/*
 * Connect reply whose three fields may each be null, so callers must check each.
 */
package com.welbemex.data.api

data class VpnConnectResponse(
    val wireguard: WireGuardConfigDto?,
    val transport: TransportDto?,
    val transports: List<TransportDto>?
)
