/*
 * Checks ProtocolImitationCodec, which classifies AmneziaWG packets by padding, header and size.
 * It also rewrites outgoing packets to look like another protocol and builds probes for each
 * ProtocolImitationMode. Test packets come from the packet helper with the shared profile.
 * transformOutgoing edits the given array in place, so tests inspect that same array after the
 * call.
 */
package com.welbemex.transport

import com.welbemex.domain.transport.AmneziaWgPacketProfile
import com.welbemex.transport.imitation.ProtocolImitationCodec
import com.welbemex.transport.imitation.ProtocolImitationMode
import com.welbemex.transport.imitation.ProtocolImitationPacketType
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ProtocolImitationCodecTest {
    /**
     * S1, S2 and S4 set the padding before initiation, response and data packets. H1 has its top
     * bit set, so header matching must hold even when the 32-bit read is negative as an Int.
     */
    private val profile = AmneziaWgPacketProfile(s1 = 60, s2 = 30, s3 = 24, s4 = 8, h1 = 0xA1B2C3D4, h2 = 6, h3 = 7, h4 = 8)

    /** An AmneziaWG packet: padding, then the little-endian header, then the WireGuard body. */
    private fun packet(padding: Int, header: Long, body: Int): ByteArray =
        ByteBuffer.allocate(padding + body).order(ByteOrder.LITTLE_ENDIAN).apply {
            position(padding)
            putInt(header.toInt())
            while (hasRemaining()) put(0x5A)
        }.array()

    @Test
    fun packetsAreRecognisedByTheirPaddingHeaderAndSize() {
        val codec = ProtocolImitationCodec(ProtocolImitationMode.STUN, profile)
        // Each type needs its own padding, header and size: initiation is 60 / H1 / 148 and
        // response is 30 / H2 / 92. Data uses padding 8 and H4; a body of 500 passes, but 31 does
        // not, and neither does an initiation of 149.
        assertEquals(ProtocolImitationPacketType.HANDSHAKE_INITIATION, codec.classify(packet(60, 0xA1B2C3D4, 148))?.type)
        assertEquals(ProtocolImitationPacketType.HANDSHAKE_RESPONSE, codec.classify(packet(30, 6, 92))?.type)
        assertEquals(ProtocolImitationPacketType.TRANSPORT_DATA, codec.classify(packet(8, 8, 500))?.type)
        assertNull(codec.classify(packet(60, 0xA1B2C3D4, 149)))
        assertNull(codec.classify(packet(8, 8, 31)))
        // Three bytes are too short to hold any header.
        assertFalse(codec.isAmneziaWgPacket(ByteArray(3)))
    }

    @Test
    fun outgoingHandshakesWearAStunHeaderAndKeepTheirAmneziaHeader() {
        val codec = ProtocolImitationCodec(ProtocolImitationMode.STUN, profile)
        val initiation = packet(60, 0xA1B2C3D4, 148)
        val body = initiation.copyOfRange(60, initiation.size)
        // The codec rewrites the packet in place: the start of the padding becomes a STUN header
        // of type 0x0001.
        assertTrue(codec.transformOutgoing(initiation))
        val stun = ByteBuffer.wrap(initiation)
        assertEquals(0x0001, stun.getShort(0).toInt())
        // The STUN length field counts everything after its 20-byte header: 60 + 148 − 20 = 188.
        assertEquals(188, stun.getShort(2).toInt())
        assertEquals(0x2112A442, stun.getInt(4))
        // Only padding is overwritten, so the AmneziaWG header and body from offset 60 are intact
        // and the packet still classifies.
        assertArrayEquals(body, initiation.copyOfRange(60, initiation.size))
        assertTrue(codec.isAmneziaWgPacket(initiation))

        val data = packet(8, 8, 100)
        val before = data.copyOf()
        // Data packets count as handled but stay byte for byte unchanged. An all-zero buffer
        // matches no header, so the call returns false.
        assertTrue(codec.transformOutgoing(data))
        assertArrayEquals(before, data)
        assertFalse(codec.transformOutgoing(ByteArray(40)))
    }

    @Test
    fun probesLookLikeTheImitatedProtocolAndBadProfilesAreRefused() {
        // The STUN probe is a bare 20-byte header carrying the same cookie value at offset 4.
        val probe = ByteBuffer.wrap(ProtocolImitationCodec(ProtocolImitationMode.STUN, profile).createProbe())
        assertEquals(20, probe.capacity())
        assertEquals(0x2112A442, probe.getInt(4))
        // DNS mode has no warm-up probe, while QUIC's is 20 bytes. A QUIC probe starts with 0xC0,
        // and a SIP probe is a text OPTIONS request.
        assertNull(ProtocolImitationCodec(ProtocolImitationMode.DNS, profile).createFlowWarmupProbe())
        assertEquals(20, ProtocolImitationCodec(ProtocolImitationMode.QUIC, profile).createFlowWarmupProbe()?.size)
        assertEquals(0xC0.toByte(), ProtocolImitationCodec(ProtocolImitationMode.QUIC, profile).createProbe()[0])
        assertTrue(String(ProtocolImitationCodec(ProtocolImitationMode.SIP, profile).createProbe()).startsWith("OPTIONS sip:google.com SIP/2.0"))

        // The constructor rejects a zero S2, or an H3 equal to H2, before any packet is handled.
        assertThrows(IllegalArgumentException::class.java) { ProtocolImitationCodec(ProtocolImitationMode.DNS, profile.copy(s2 = 0)) }
        assertThrows(IllegalArgumentException::class.java) { ProtocolImitationCodec(ProtocolImitationMode.DNS, profile.copy(h3 = 6)) }
    }
}
