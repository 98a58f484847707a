/*
 * Builds SNI profile history keys by passing both identities unchanged to
 * LastWorkingTransportKey.create.
 */
package com.welbemex.domain.transport

object SniProfileHistoryKey {
    fun create(serverIdentity: String, networkIdentity: String): String =
        LastWorkingTransportKey.create(serverIdentity, networkIdentity)
}
