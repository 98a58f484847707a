/*
 * Classification result: the matched AmneziaWG message type and the padding length before its
 * header.
 */
package com.welbemex.transport.imitation

data class ProtocolImitationPacket(
    val type: ProtocolImitationPacketType,
    val paddingSize: Int
)
