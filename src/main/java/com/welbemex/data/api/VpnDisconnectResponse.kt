/*
 * Disconnect reply that carries a status string, which may be null.
 */
package com.welbemex.data.api

data class VpnDisconnectResponse(
    val status: String?
)
