/*
 * Chooses which protocol's shape the codec gives to disguised padding and probes.
 */
package com.welbemex.transport.imitation

enum class ProtocolImitationMode {
    DNS,
    SIP,
    STUN,
    QUIC
}
