/*
 * Holds the local interface, device IPv4 address and gateway MAC that buildYaml checks.
 */
package com.welbemex.transport.paqet

data class PaqetNetworkInfo(
    val interfaceName: String,
    val ipv4Address: String,
    val routerMac: String,
)
