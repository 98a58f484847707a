/*
 * TransportConfig with a fixed AMNEZIAWG_DIRECT type, plus a server address and port.
 */
package com.welbemex.domain.transport

data class DirectAmneziaWGTransportConfig(
    override val serverAddress: String,
    val serverPort: Int
) : TransportConfig {
    override val type: TransportType = TransportType.AMNEZIAWG_DIRECT
}
