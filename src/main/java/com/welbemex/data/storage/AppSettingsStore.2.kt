package com.welbemex.data.storage

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

private const val DEFAULT_BACKEND_URL = "https://api.backend.example"
private const val SETTINGS_NAME = "tnl_settings"

/**
 * The delegate keeps one DataStore per process for this file name, so all callers must share this
 * property.
 */
internal val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore(name = SETTINGS_NAME)
