/*
 * Stores the server base URL in a preferences DataStore and exposes it as a flow, falling back to
 * BuildConfig.DEFAULT_SERVER_URL when no value is saved. ApiClient.normalizeServerUrl is applied
 * to both the value written and the value read.
 */
package com.syrozo.audiobible.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.syrozo.audiobible.BuildConfig
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

private val Context.settingsDataStore by preferencesDataStore(name = "settings")

class SettingsRepository(private val context: Context) {
    private val serverKey = stringPreferencesKey("server_url_v2")

    // distinctUntilChanged stops emissions when other keys in the store change but the resulting
    // URL stays the same.
    val baseUrl: Flow<String> = context.settingsDataStore.data
        // A store that can't be read behaves as if empty; other errors propagate.
        .catch { e ->
            if (e is IOException) emit(emptyPreferences()) else throw e
        }
        .map { prefs ->
            ApiClient.normalizeServerUrl(prefs[serverKey] ?: BuildConfig.DEFAULT_SERVER_URL)
        }
        .distinctUntilChanged()

    // Takes one value from the flow, so callers get the stored or default URL without collecting
    // the flow themselves.
    suspend fun currentBaseUrl(): String = baseUrl.first()

    suspend fun setBaseUrl(raw: String) {
        context.settingsDataStore.edit { prefs ->
            prefs[serverKey] = ApiClient.normalizeServerUrl(raw)
        }
    }
}
