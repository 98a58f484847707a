/*
 * Stand-in for the AmneziaWG library's org.amnezia.awg.config.Config: parses the [Interface] and
 * [Peer] text that WireGuardConfigBuilder writes, AmneziaWG lines included, and rejects bad input.
 */
package org.amnezia.awg.config

import java.io.InputStream
import java.net.InetAddress
import org.amnezia.awg.crypto.Key

/**
 * Exposes the raw [Interface] lines and the private key, where the library's Config gives an
 * Interface object for that section.
 */
class Config private constructor(
    val interfaceSection: Map<String, List<String>>,
    val privateKey: Key,
    val peers: List<Peer>,
) {
    /**
     * Allowed IPs and endpoint stay as text here, the endpoint null when absent; the library's
     * Peer gives InetNetwork values and an Optional InetEndpoint.
     */
    class Peer(val publicKey: Key, val allowedIps: List<String>, val endpoint: String?)

    companion object {
        private val INTERFACE_KEYS = setOf(
            "privatekey", "address", "dns", "mtu", "listenport", "excludedapplications", "includedapplications",
            "jc", "jmin", "jmax", "s1", "s2", "s3", "s4", "h1", "h2", "h3", "h4", "i1", "i2", "i3", "i4", "i5",
        )
        private const val HEX_DIGITS = "0123456789abcdefABCDEF"
        private val PEER_KEYS = setOf("publickey", "presharedkey", "allowedips", "endpoint", "persistentkeepalive")
        private val NUMERIC_KEYS = setOf("mtu", "listenport", "persistentkeepalive", "jc", "jmin", "jmax", "s1", "s2", "s3", "s4", "h1", "h2", "h3", "h4")

        /** Throws IllegalArgumentException naming the first line or value it cannot accept. */
        fun parse(stream: InputStream): Config {
            val sections = mutableListOf<Pair<String, MutableMap<String, MutableList<String>>>>()
            stream.bufferedReader(Charsets.UTF_8).readLines().forEachIndexed { index, raw ->
                val line = raw.substringBefore('#').trim()
                if (line.isEmpty()) return@forEachIndexed
                if (line.startsWith("[") && line.endsWith("]")) {
                    val name = line.substring(1, line.length - 1).trim().lowercase()
                    // Every rejection in this parser is an IllegalArgumentException, whereas the
                    // library's Config.parse throws its own BadConfigException.
                    require(name == "interface" || name == "peer") { "Unknown section on line ${index + 1}: $line" }
                    sections += name to mutableMapOf()
                    return@forEachIndexed
                }
                val (name, values) = sections.lastOrNull() ?: throw IllegalArgumentException("Line ${index + 1} is outside a section.")
                require('=' in line) { "Line ${index + 1} is not a key = value line." }
                val key = line.substringBefore('=').trim().lowercase()
                val value = line.substringAfter('=').trim()
                require(key in (if (name == "interface") INTERFACE_KEYS else PEER_KEYS)) { "Unknown key '$key' in [$name]." }
                require(value.isNotEmpty()) { "Key '$key' has no value." }
                if (key in NUMERIC_KEYS) require(value.toLongOrNull()?.let { it >= 0 } == true) { "Key '$key' must be a number." }
                values.getOrPut(key) { mutableListOf() } += value
            }
            val interfaces = sections.filter { it.first == "interface" }
            require(interfaces.size == 1) { "Exactly one [Interface] section is required." }
            val iface = interfaces.single().second
            val privateKey = Key.fromBase64(iface.single("privatekey", "Interface"))
            iface.list("address").forEach(::requireCidr)
            iface.list("dns").forEach { requireCidr("$it/0") }
            val peers = sections.filter { it.first == "peer" }.map { (_, peer) ->
                val allowed = peer.list("allowedips")
                allowed.forEach(::requireCidr)
                val endpoint = peer["endpoint"]?.single()?.also { endpoint ->
                    val port = endpoint.substringAfterLast(':', "").toIntOrNull()
                    require(port != null && port in 1..65535 && endpoint.substringBeforeLast(':').isNotBlank()) { "Invalid endpoint: $endpoint" }
                }
                Peer(Key.fromBase64(peer.single("publickey", "Peer")), allowed, endpoint)
            }
            return Config(iface, privateKey, peers)
        }

        private fun Map<String, List<String>>.single(key: String, section: String): String =
            this[key]?.singleOrNull() ?: throw IllegalArgumentException("[$section] needs exactly one $key.")

        /** Comma-separated values of every line with this key. */
        private fun Map<String, List<String>>.list(key: String): List<String> =
            this[key].orEmpty().flatMap { it.split(',') }.map(String::trim).filter(String::isNotEmpty)

        private fun requireCidr(value: String) {
            val address = value.substringBefore('/')
            val bits = value.substringAfter('/', if (':' in address) "128" else "32").toIntOrNull()
            // Only IP literals: a host name would make InetAddress look it up.
            require(address.isNotEmpty() && address.all { it in HEX_DIGITS || it == '.' || it == ':' }) { "Invalid address: $value" }
            val max = if (InetAddress.getByName(address).address.size == 4) 32 else 128
            require(bits != null && bits in 0..max) { "Invalid prefix: $value" }
        }
    }
}
