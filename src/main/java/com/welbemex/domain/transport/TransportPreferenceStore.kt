package com.welbemex.domain.transport

import kotlinx.coroutines.flow.Flow

/**
 * Persists the user's transport preference, which observers read as a Flow. It also stores the
 * last working TransportType for each network key and the last successful SNI candidate id for
 * each profile key.
 */
interface TransportPreferenceStore {
    val transportPreference: Flow<TransportPreference>

    suspend fun saveTransportPreference(preference: TransportPreference)

    suspend fun saveLastWorkingTransport(
        networkKey: String,
        type: TransportType,
    )

    suspend fun getLastWorkingTransport(networkKey: String): TransportType?

    suspend fun saveLastSuccessfulSniProfile(
        profileKey: String,
        candidateId: String,
    )

    suspend fun getLastSuccessfulSniProfile(profileKey: String): String?
}
