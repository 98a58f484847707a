/*
 * Lists the transports, each with a wire name used for parsing and a display label; fromWireName
 * turns loosely written text back into an entry.
 */
package com.welbemex.domain.transport

enum class TransportType(val wireName: String, val displayName: String) {
    AMNEZIAWG_DIRECT("amneziawg_direct", "Tunnel 1"),
    SNI_GOST("sni_gost", "Tunnel 2"),
    WSTUNNEL("wstunnel", "Tunnel 3"),
    GHOSTUNNEL_WSTUNNEL("ghostunnel_wstunnel", "Tunnel 4"),
    SSH_WSTUNNEL("ssh_wstunnel", "Tunnel 5"),
    IMITATION_DNS("imitation_dns", "DNS"),
    IMITATION_SIP("imitation_sip", "SIP"),
    IMITATION_STUN("imitation_stun", "STUN"),
    IMITATION_QUIC("imitation_quic", "QUIC");

    companion object {
        fun fromWireName(value: String?): TransportType? {
            // Trims, lowercases and turns '+' into '_', so " SSH+WSTUNNEL " becomes
            // "ssh_wstunnel"; null input returns null.
            val normalized = value?.trim()?.lowercase()?.replace('+', '_') ?: return null
            return entries.firstOrNull {
                // Besides exact wire names, the hyphenated spellings ghostunnel-wstunnel and
                // ssh-wstunnel also match their entries; text that matches nothing returns null.
                normalized == it.wireName ||
                    (it == GHOSTUNNEL_WSTUNNEL && normalized in GHOSTUNNEL_ALIASES) ||
                    (it == SSH_WSTUNNEL && normalized in SSH_ALIASES)
            }
        }

        private val GHOSTUNNEL_ALIASES = setOf(
            "ghostunnel+wstunnel",
            "ghostunnel-wstunnel",
            "ghostunnel_wstunnel"
        )

        private val SSH_ALIASES = setOf(
            "ssh+wstunnel",
            "ssh-wstunnel",
            "ssh_wstunnel"
        )
    }
}
