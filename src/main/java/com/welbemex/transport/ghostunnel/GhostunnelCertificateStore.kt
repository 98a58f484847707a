/*
 * Abstracts certificate handling: a quick availability probe, suspending preparation into usable
 * files, and suspending removal.
 */
package com.welbemex.transport.ghostunnel

import com.welbemex.domain.transport.TransportAvailability

interface GhostunnelCertificateStore {
    fun checkAvailability(): TransportAvailability

    suspend fun prepare(): GhostunnelCertificateFiles

    suspend fun cleanup()
}
