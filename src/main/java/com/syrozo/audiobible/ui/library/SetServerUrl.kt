/*
 * Saves a new server URL in settings, then notifies the view model.
 */
package com.syrozo.audiobible.ui.library

import com.syrozo.audiobible.data.SettingsRepository

internal suspend fun setServerUrl(repository: SettingsRepository, newUrl: String, viewModel: LibraryViewModel) {
    // The notice is sent only after setBaseUrl returns, and never if it throws.
    repository.setBaseUrl(newUrl)
    viewModel.onServerChanged()
}
