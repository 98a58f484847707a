/*
 * Turns the recorded timestamps of one connection attempt into three durations and rejects any
 * timestamp set where an end comes before its start.
 */
package com.welbemex.domain.transport

data class TransportMetrics(
    val transportStartupDurationMillis: Long,
    val wireGuardHandshakeDurationMillis: Long,
    val totalConnectionDurationMillis: Long,
) {
    companion object {
        fun from(timestamps: TransportAttemptTimestamps): TransportMetrics {
            // Each require throws IllegalArgumentException when a duration would be negative; for
            // example, transportStartedAt 1000 and transportReadyAt 1250 give a startup duration
            // of 250 ms.
            require(timestamps.transportReadyAtMillis >= timestamps.transportStartedAtMillis)
            require(timestamps.handshakeObservedAtMillis >= timestamps.wireGuardStartedAtMillis)
            require(timestamps.handshakeObservedAtMillis >= timestamps.connectionStartedAtMillis)
            return TransportMetrics(
                transportStartupDurationMillis =
                    timestamps.transportReadyAtMillis - timestamps.transportStartedAtMillis,
                wireGuardHandshakeDurationMillis =
                    timestamps.handshakeObservedAtMillis - timestamps.wireGuardStartedAtMillis,
                totalConnectionDurationMillis =
                    timestamps.handshakeObservedAtMillis - timestamps.connectionStartedAtMillis,
            )
        }
    }
}
