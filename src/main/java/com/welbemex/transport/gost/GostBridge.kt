/*
 * Contract for running a GOST component: report availability, start with arguments, stop and query
 * its state.
 */
package com.welbemex.transport.gost

import com.welbemex.domain.transport.TransportAvailability

interface GostBridge {
    fun componentAvailability(): TransportAvailability

    suspend fun start(arguments: List<String>): Result<Unit>

    suspend fun stop()

    suspend fun isRunning(): Boolean
}
