/*
 * Checks TransportConfigParser and TransportAvailabilityEvaluator on connect responses that Gson
 * builds from JSON. Each response pairs an AmneziaWG profile with a transports array. The parser
 * yields configs for valid entries, an invalid map of messages keyed by type, and the set of types
 * the server returned. The evaluator combines that parse with providers and capability gates into
 * one availability per transport type. Tests break single fields by string replacement so each
 * message can be matched exactly.
 */
package com.welbemex.domain

import com.google.gson.Gson
import com.welbemex.data.api.VpnConnectResponse
import com.welbemex.domain.transport.ProtocolImitationTransportConfig
import com.welbemex.domain.transport.SshWstunnelTransportConfig
import com.welbemex.domain.transport.TransportAvailability
import com.welbemex.domain.transport.TransportAvailabilityEvaluator
import com.welbemex.domain.transport.TransportAvailabilityState
import com.welbemex.domain.transport.TransportConfigParser
import com.welbemex.domain.transport.TransportType
import com.welbemex.transport.imitation.ProtocolImitationMode
import com.welbemex.transport.imitation.ProtocolImitationTransportProvider
import com.welbemex.transport.sni.TransportCapabilityGate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class TransportRulesTest {
    /**
     * A valid profile with distinct H1–H4 and non-zero S1–S4; each test breaks one field by text
     * replacement.
     */
    private val awg = """{"jc":4,"jmin":40,"jmax":70,"s1":68,"s2":149,"s3":32,"s4":16,"h1":5,"h2":6,"h3":7,"h4":8}"""

    /**
     * Wraps the transport JSON in a connect response that carries the given profile as
     * wireguard.amneziawg; passing "null" removes the profile.
     */
    private fun response(transports: String, profile: String = awg): VpnConnectResponse =
        Gson().fromJson("""{"wireguard":{"amneziawg":$profile},"transports":[$transports]}""", VpnConnectResponse::class.java)

    /**
     * The type and protocol carry padding and mixed case, which shows that the parser trims and
     * lowercases them.
     */
    private val stun = """{"type":" IMITATION_STUN ","server_addr":"10.0.0.1","server_ip":"10.0.0.2","server_port":3478,"protocol":" UDP ","mtu":1280}"""

    @Test
    fun imitationTransportsNeedAValidAmneziaProfileUdpAndARoutableMtu() {
        // An unknown type is dropped silently: it appears neither in configs nor in returnedTypes.
        val parsed = TransportConfigParser().parse(response("$stun, {\"type\":\"carrier_pigeon\"}"))
        val config = parsed.configs.getValue(TransportType.IMITATION_STUN) as ProtocolImitationTransportConfig
        assertEquals("10.0.0.1", config.serverAddress)
        assertEquals("udp", config.protocol)
        assertEquals(setOf(TransportType.IMITATION_STUN), parsed.returnedTypes)

        // Returns the parser's message for STUN from the invalid map, or null if the entry was
        // accepted.
        fun issue(transport: String, profile: String = awg) =
            TransportConfigParser().parse(response(transport, profile)).invalid[TransportType.IMITATION_STUN]
        assertEquals("STUN requires non-zero AmneziaWG S1, S2, S3, and S4.", issue(stun, awg.replace("\"s3\":32", "\"s3\":0")))
        // Giving H2 the same value as H1 makes the headers collide, which the parser treats as
        // invalid.
        assertEquals("STUN received invalid AmneziaWG headers.", issue(stun, awg.replace("\"h2\":6", "\"h2\":5")))
        assertEquals("STUN protocol must be udp.", issue(stun.replace(" UDP ", "tcp")))
        // MTU 9000 and port 70000 (above 65535) are each reported by their field name.
        assertEquals("STUN mtu is invalid.", issue(stun.replace("1280", "9000")))
        assertEquals("STUN server_port is invalid.", issue(stun.replace("3478", "70000")))
        assertEquals("AmneziaWG profile is required for STUN.", issue(stun, "null"))
    }

    @Test
    fun sshHostSkipsFingerprintsAndWstunnelNeedsAWebSocketOrHttpUrl() {
        val fingerprint = "SHA256:abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQ"
        // ssh.host equals the key fingerprint, so the parser takes the top-level ssh_host instead.
        // The SSH port defaults to 22, and the target port comes from gost.server_port.
        val ssh = """{"type":"ssh+wstunnel","ssh":{"host":"$fingerprint","user":"tnl","fingerprint":"$fingerprint"},"ssh_host":"vpn.example","gost":{"server_port":8080}}"""
        val config = TransportConfigParser().parse(response(ssh)).configs.getValue(TransportType.SSH_WSTUNNEL) as SshWstunnelTransportConfig
        assertEquals("vpn.example", config.ssh.host)
        assertEquals(22, config.ssh.port)
        assertEquals(8080, config.ssh.targetPort)

        val ws = TransportConfigParser().parse(response("""{"type":"wstunnel","url":"ftp://vpn.example"}"""))
        assertEquals("wstunnel url must be an absolute ws, wss, http, or https URL.", ws.invalid[TransportType.WSTUNNEL])
    }

    @Test
    fun availabilityRanksOmissionThenParseErrorsThenGatesThenProviders() = runBlocking {
        // A gate whose answer the test can swap, which shows the evaluator asks it again on every
        // evaluate call.
        val gate = object : TransportCapabilityGate {
            override val type = TransportType.IMITATION_STUN
            var answer = TransportAvailability.available()
            override fun evaluate() = answer
        }
        // Only STUN has a provider, so DNS parses but cannot run.
        val evaluator = TransportAvailabilityEvaluator(
            listOf(ProtocolImitationTransportProvider(TransportType.IMITATION_STUN, ProtocolImitationMode.STUN)),
            listOf(gate),
        )
        val dns = stun.replace("IMITATION_STUN", "imitation_dns")
        // The response returns STUN, a DNS copy of it and an sni_gost entry with no SNI settings;
        // WSTUNNEL is left out.
        val parsed = TransportConfigParser().parse(response("$stun, $dns, {\"type\":\"sni_gost\"}"))
        val result = evaluator.evaluate(parsed)
        // Every transport type gets an entry whether or not it was returned. A missing type, a
        // parse error, a missing provider and a gate refusal each show up as their own state or
        // description.
        assertEquals(TransportType.entries.toSet(), result.keys)
        assertTrue(result.getValue(TransportType.IMITATION_STUN).isAvailable)
        assertEquals(TransportAvailabilityState.NATIVE_COMPONENT_MISSING, result.getValue(TransportType.IMITATION_DNS).state)
        assertEquals("SNI configuration is required.", result.getValue(TransportType.SNI_GOST).description)
        assertEquals(TransportAvailabilityState.NOT_RETURNED_BY_SERVER, result.getValue(TransportType.WSTUNNEL).state)

        // Once the gate refuses, its message becomes STUN's availability, even though the config
        // itself is still valid.
        gate.answer = TransportAvailability.unsupportedNetwork("No UDP here.")
        assertEquals("No UDP here.", evaluator.evaluate(parsed).getValue(TransportType.IMITATION_STUN).description)
    }
}
