/*
 * Holds one imitation transport's server address, port, protocol name, MTU and AmneziaWG packet
 * profile, and accepts only the four types listed in TYPES.
 */
package com.welbemex.domain.transport

data class ProtocolImitationTransportConfig(
    override val type: TransportType,
    override val serverAddress: String,
    val serverPort: Int,
    val protocol: String,
    val mtu: Int,
    val amneziaWgProfile: AmneziaWgPacketProfile
) : TransportConfig {
    init {
        // Construction throws IllegalArgumentException for any type outside TYPES, so every
        // instance carries an imitation type.
        require(type in TYPES) {
            "Invalid protocol-imitation transport type."
        }
    }

    companion object {
        val TYPES: Set<TransportType> = setOf(
            TransportType.IMITATION_DNS,
            TransportType.IMITATION_SIP,
            TransportType.IMITATION_STUN,
            TransportType.IMITATION_QUIC
        )
    }
}
