/*
 * Pairs a session with its WireGuard key pair and an optional server public key, null by default.
 */
package com.welbemex.domain.vpn

import com.welbemex.data.storage.Session
import com.welbemex.vpn.WireGuardKeyPair

internal data class ActiveConnection(
    val session: Session,
    val keyPair: WireGuardKeyPair,
    val serverPublicKey: String? = null,
)
