/*
 * Enumerates the transport choices shown to the user. AUTO carries no manualType, and each other
 * entry maps to the TransportType of the same name. In the companion, tunnelEntries and
 * fromStoredValue both yield only IMITATION_STUN.
 */
package com.welbemex.domain.transport

/**
 * Transport selection offered to the user.
 */
enum class TransportPreference(
    val displayName: String,
    val manualType: TransportType?,
) {
    /**
     * No fixed transport type.
     */
    AUTO(
        displayName = "Automatic",
        manualType = null,
    ),

    /**
     * The five tunnel entries use numbered labels, while the imitation entries further down are
     * labelled by their protocol name.
     */
    AMNEZIAWG_DIRECT(
        displayName = "Tunnel 1",
        manualType = TransportType.AMNEZIAWG_DIRECT,
    ),

    SNI_GOST(
        displayName = "Tunnel 2",
        manualType = TransportType.SNI_GOST,
    ),

    WSTUNNEL(
        displayName = "Tunnel 3",
        manualType = TransportType.WSTUNNEL,
    ),

    GHOSTUNNEL_WSTUNNEL(
        displayName = "Tunnel 4",
        manualType = TransportType.GHOSTUNNEL_WSTUNNEL,
    ),

    SSH_WSTUNNEL(
        displayName = "Tunnel 5",
        manualType = TransportType.SSH_WSTUNNEL,
    ),

    IMITATION_DNS(
        displayName = "DNS",
        manualType = TransportType.IMITATION_DNS,
    ),

    IMITATION_SIP(
        displayName = "SIP",
        manualType = TransportType.IMITATION_SIP,
    ),

    IMITATION_STUN(
        displayName = "STUN",
        manualType = TransportType.IMITATION_STUN,
    ),

    IMITATION_QUIC(
        displayName = "QUIC",
        manualType = TransportType.IMITATION_QUIC,
    ),
    /**
     * The semicolon ends the entry list; Kotlin requires it here because a companion object
     * follows the entries.
     */
    ;

    companion object {
        val tunnelEntries =
            listOf(
                IMITATION_STUN,
            )

        // Every stored value resolves to the STUN tunnel.
        fun fromStoredValue(value: String?): TransportPreference {
            return IMITATION_STUN
        }
    }
}
