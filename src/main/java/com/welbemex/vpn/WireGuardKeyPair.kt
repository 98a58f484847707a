/*
 * Holds one WireGuard key pair as Base64 private and public strings.
 */
package com.welbemex.vpn

data class WireGuardKeyPair(
    val privateKey: String,
    val publicKey: String,
)
