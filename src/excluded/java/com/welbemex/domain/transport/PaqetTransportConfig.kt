/*
 * Holds the settings for the PAQET transport, from the server endpoint to the local and remote
 * flag lists.
 */
package com.welbemex.domain.transport

/**
 * Paqet-specific transport configuration.
 */
data class PaqetTransportConfig(
    override val serverAddress: String,
    val serverPort: Int,
    val protocol: String,
    val conn: Int,
    val mode: String,
    val mtu: Int,
    val key: String,
    val block: String,
    val localFlags: List<String>,
    val remoteFlags: List<String>,
) : TransportConfig {
    /**
     * Declared in the body, so it is left out of equals, hashCode and copy.
     */
    override val type: TransportType = TransportType.PAQET
}
