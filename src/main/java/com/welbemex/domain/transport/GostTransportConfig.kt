/*
 * Gost settings where preferredLocalSshPort may be null and ttl is kept as text.
 */
package com.welbemex.domain.transport

data class GostTransportConfig(
    val serverPort: Int,
    val preferredLocalSshPort: Int?,
    val localUdpPort: Int,
    val targetHost: String,
    val targetPort: Int,
    val keepAlive: Boolean,
    val ttl: String
)
