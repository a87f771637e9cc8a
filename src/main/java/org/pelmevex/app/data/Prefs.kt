package org.pelmevex.app.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Top-level delegate keeps one DataStore per process, since DataStore allows only one active
 * instance per file.
 */
val Context.hisnSettingsStore: DataStore<Preferences> by preferencesDataStore(name = "hisn_settings")
