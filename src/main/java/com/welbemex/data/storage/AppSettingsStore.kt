/*
 * Persists app settings and per-network transport memory in one Preferences DataStore, exposing
 * each read as a Flow that substitutes a default when its key is absent. Writes go through suspend
 * functions that run DataStore edit transactions. Some check their input with require first, which
 * throws IllegalArgumentException before anything is written. The get-or-create functions read
 * and, if needed, generate and store a value inside a single edit, so callers racing each other
 * end up with the same stored value. Per-network and per-profile entries use keys made by
 * appending the caller's string to a fixed prefix.
 */
package com.welbemex.data.storage

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.welbemex.domain.transport.TransportPreference
import com.welbemex.domain.transport.TransportPreferenceStore
import com.welbemex.domain.transport.TransportType
import com.welbemex.vpn.WireGuardKeyManager
import com.welbemex.vpn.WireGuardKeyPair
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

private const val DEFAULT_BACKEND_URL = "https://api.backend.example"
private const val SETTINGS_NAME = "tnl_settings"

/**
 * Declared at top level so the delegate hands out one DataStore per process for this file name,
 * since DataStore forbids two active instances on the same file.
 */
internal val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore(name = SETTINGS_NAME)

class AppSettingsStore(
    private val dataStore: DataStore<Preferences>,
) : TransportPreferenceStore {
    private val backendUrlKey = stringPreferencesKey("backend_url")
    private val transportPreferenceKey = stringPreferencesKey("transport_preference")
    private val deviceIdKey = stringPreferencesKey("device_id")
    private val wireGuardPrivateKey = stringPreferencesKey("wireguard_private_key")
    private val excludeIranIpsKey = booleanPreferencesKey("exclude_iran_ips")
    private val updateChannelKey = stringPreferencesKey("update_channel")
    private val checkForUpdatesOnStartupKey = booleanPreferencesKey("check_for_updates_on_startup")
    private val selectedServerIdKey = stringPreferencesKey("selected_server_id")

    constructor(context: Context) : this(context.settingsDataStore)

    val backendUrl: Flow<String> =
        dataStore.data.map { preferences ->
            preferences[backendUrlKey] ?: DEFAULT_BACKEND_URL
        }

    // An absent key counts as enabled, so a fresh install excludes these addresses until the user
    // turns it off.
    val excludeIranIps: Flow<Boolean> =
        dataStore.data.map { preferences ->
            preferences[excludeIranIpsKey] ?: true
        }

    val updateChannel: Flow<String> =
        dataStore.data.map { preferences ->
            preferences[updateChannelKey] ?: DEFAULT_UPDATE_CHANNEL
        }

    val checkForUpdatesOnStartup: Flow<Boolean> =
        dataStore.data.map { preferences ->
            preferences[checkForUpdatesOnStartupKey] ?: true
        }

    // Kept as a string, so a value that does not parse yields null; for example "42" gives 42 and
    // "abc" gives null.
    val selectedServerId: Flow<Long?> =
        dataStore.data.map { preferences ->
            preferences[selectedServerIdKey]?.toLongOrNull()
        }

    // Receives null when nothing was saved, leaving default and unknown-value handling to
    // fromStoredValue.
    override val transportPreference: Flow<TransportPreference> =
        dataStore.data.map { preferences ->
            TransportPreference.fromStoredValue(preferences[transportPreferenceKey])
        }

    suspend fun saveBackendUrl(url: String) {
        dataStore.edit { preferences ->
            preferences[backendUrlKey] = url.trim()
        }
    }

    suspend fun getOrCreateDeviceId(): String {
        // The empty string is only a placeholder; the edit block always assigns either the stored
        // id or a new one before returning.
        var deviceId = ""
        dataStore.edit { preferences ->
            deviceId = preferences[deviceIdKey] ?: UUID.randomUUID().toString().also { preferences[deviceIdKey] = it }
        }
        return deviceId
    }

    suspend fun getOrCreateWireGuardKeyPair(keyManager: WireGuardKeyManager): WireGuardKeyPair {
        var privateKey = ""
        // Only the private key is stored; the public key is derived again from it on every call.
        dataStore.edit { preferences ->
            privateKey = preferences[wireGuardPrivateKey] ?: keyManager.generatePrivateKey().also { generated ->
                preferences[wireGuardPrivateKey] = generated
            }
        }
        return WireGuardKeyPair(
            privateKey = privateKey,
            publicKey = keyManager.derivePublicKey(privateKey),
        )
    }

    suspend fun saveExcludeIranIps(enabled: Boolean) {
        dataStore.edit { preferences ->
            preferences[excludeIranIpsKey] = enabled
        }
    }

    suspend fun saveUpdateChannel(channel: String) {
        // The supported set holds only "stable", so any other channel throws before the write.
        require(channel in SUPPORTED_UPDATE_CHANNELS) { "Unsupported update channel." }
        dataStore.edit { preferences ->
            preferences[updateChannelKey] = channel
        }
    }

    suspend fun saveCheckForUpdatesOnStartup(enabled: Boolean) {
        dataStore.edit { preferences ->
            preferences[checkForUpdatesOnStartupKey] = enabled
        }
    }

    suspend fun saveSelectedServerId(serverId: Long?) {
        // Zero or negative ids throw; null removes the key, so selectedServerId then emits null.
        require(serverId == null || serverId > 0) { "Server id must be positive." }
        dataStore.edit { preferences ->
            if (serverId == null) {
                preferences.remove(selectedServerIdKey)
            } else {
                preferences[selectedServerIdKey] = serverId.toString()
            }
        }
    }

    override suspend fun saveTransportPreference(preference: TransportPreference) {
        dataStore.edit { preferences ->
            preferences[transportPreferenceKey] = preference.name
        }
    }

    override suspend fun getLastWorkingTransport(networkKey: String): TransportType? {
        // Takes one snapshot of the data instead of observing it; a stored name that matches no
        // current enum entry gives null rather than throwing.
        val stored = dataStore.data.first()[lastWorkingKey(networkKey)] ?: return null
        return TransportType.entries.firstOrNull { it.name == stored }
    }

    override suspend fun saveLastWorkingTransport(
        networkKey: String,
        type: TransportType,
    ) {
        dataStore.edit { preferences ->
            preferences[lastWorkingKey(networkKey)] = type.name
        }
    }

    override suspend fun getLastSuccessfulSniProfile(profileKey: String): String? {
        return dataStore.data.first()[lastSniProfileKey(profileKey)]
    }

    override suspend fun saveLastSuccessfulSniProfile(
        profileKey: String,
        candidateId: String,
    ) {
        // A blank id is rejected so a stored profile is never empty or whitespace.
        require(candidateId.isNotBlank()) { "SNI candidate id is required." }
        dataStore.edit { preferences ->
            preferences[lastSniProfileKey(profileKey)] = candidateId
        }
    }

    // The network key is used as-is, so "wifi1" becomes "last_working_transport_wifi1", and each
    // network keeps its own entry.
    private fun lastWorkingKey(networkKey: String) =
        stringPreferencesKey("last_working_transport_$networkKey")

    private fun lastSniProfileKey(profileKey: String) =
        stringPreferencesKey("last_sni_profile_$profileKey")

    private companion object {
        const val DEFAULT_UPDATE_CHANNEL = "stable"
        // Shared by the default in updateChannel and by the check in saveUpdateChannel.
        val SUPPORTED_UPDATE_CHANNELS = setOf(DEFAULT_UPDATE_CHANNEL)
    }
}
