/*
 * Common shape of every transport configuration; because it is sealed, its implementations must
 * sit in this package and module.
 */
package com.welbemex.domain.transport

sealed interface TransportConfig {
    val type: TransportType
    val serverAddress: String
}
