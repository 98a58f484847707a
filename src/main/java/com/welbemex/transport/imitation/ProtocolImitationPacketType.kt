/*
 * The four AmneziaWG message kinds the codec tells apart by header and size.
 */
package com.welbemex.transport.imitation

enum class ProtocolImitationPacketType {
    HANDSHAKE_INITIATION,
    HANDSHAKE_RESPONSE,
    COOKIE_REPLY,
    TRANSPORT_DATA
}
