/*
 * A no-argument action that calls togglePlay on the playback repository.
 */
package com.syrozo.audiobible.ui.library

import com.syrozo.audiobible.playback.PlaybackRepository

internal class TogglePlayAction(private val repository: PlaybackRepository) : () -> Unit {
    override fun invoke() = repository.togglePlay()
}
