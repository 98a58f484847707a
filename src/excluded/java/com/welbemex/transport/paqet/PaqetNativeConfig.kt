/*
 * Holds the validated transport settings that build produces and buildYaml renders, plus the local
 * WireGuard endpoint.
 */
package com.welbemex.transport.paqet

data class PaqetNativeConfig(
    val serverAddress: String,
    val serverPort: Int,
    val protocol: String,
    val conn: Int,
    val mode: String,
    val mtu: Int,
    val key: String,
    val block: String,
    val localFlags: List<String>,
    val remoteFlags: List<String>,
    val localWireGuardEndpoint: String,
)
