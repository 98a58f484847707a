/*
 * Holds millisecond timestamps for each stage of one connection attempt, start through handshake.
 */
package com.welbemex.domain.transport

data class TransportAttemptTimestamps(
    val connectionStartedAtMillis: Long,
    val transportStartedAtMillis: Long,
    val transportReadyAtMillis: Long,
    val wireGuardStartedAtMillis: Long,
    val handshakeObservedAtMillis: Long,
)
