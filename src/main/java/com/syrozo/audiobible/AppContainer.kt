/*
 * Builds the app's shared objects once: the settings and the HTTP client feed the catalog
 * repository, and the playback repository is made from the context and the catalog repository.
 */
package com.syrozo.audiobible

import android.content.Context
import com.syrozo.audiobible.data.ApiClient
import com.syrozo.audiobible.data.CatalogRepository
import com.syrozo.audiobible.data.SettingsRepository
import com.syrozo.audiobible.playback.PlaybackRepository

class AppContainer(context: Context) {
    val settingsRepository = SettingsRepository(context)
    val apiClient = ApiClient()
    val catalogRepository = CatalogRepository(settingsRepository, apiClient)

    // Built on first use by a screen: PlaybackRepository connects to PlaybackService at once.
    val playbackRepository by lazy { PlaybackRepository(context, catalogRepository) }
}
