/*
 * Pairs a transport label with a hashed network identifier.
 */
package com.welbemex.transport.network

data class NetworkIdentity(
    val transportName: String,
    val safeIdentifier: String,
)
