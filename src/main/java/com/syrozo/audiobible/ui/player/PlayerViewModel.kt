/*
 * Exposes the current track's lyrics to the player screen as three state flows: parsed lines, a
 * loading flag and an error message. The init collector watches playback state and, when the track
 * or its lyrics flag changes, either clears all three flows or fetches and parses lyrics through
 * loadLyrics. retryLyrics reruns that load for the last track seen, in a job the collector cancels
 * on a track change. currentMediaId and currentHasLyrics are shared between the collector and
 * loadLyrics.
 */
package com.syrozo.audiobible.ui.player

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.syrozo.audiobible.data.CatalogRepository
import com.syrozo.audiobible.playback.LrcLine
import com.syrozo.audiobible.playback.LrcParser
import com.syrozo.audiobible.playback.PlaybackRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

class PlayerViewModel(
    private val catalogRepository: CatalogRepository,
    private val playbackRepository: PlaybackRepository
) : ViewModel() {
    private val _lyrics = MutableStateFlow<List<LrcLine>>(emptyList())
    val lyrics: StateFlow<List<LrcLine>> = _lyrics.asStateFlow()

    private val _lyricsLoading = MutableStateFlow(false)
    val lyricsLoading: StateFlow<Boolean> = _lyricsLoading.asStateFlow()

    private val _lyricsError = MutableStateFlow<String?>(null)
    val lyricsError: StateFlow<String?> = _lyricsError.asStateFlow()

    /**
     * Written only by the collector, so a retry before any playback state arrives does nothing.
     */
    private var currentMediaId: Long? = null
    /**
     * Read by loadLyrics after parsing to choose which empty-result message to show.
     */
    private var currentHasLyrics: Boolean = false
    /**
     * Kept so the collector can cancel a retry still running for the previous track.
     */
    private var retryJob: Job? = null

    init {
        viewModelScope.launch {
            // Only a change of track or lyrics flag reaches the collector, so position updates
            // never reload, and collectLatest cancels a load still running for the previous pair;
            // a retry still running for it is cancelled here.
            playbackRepository.state
                .map { it.currentTrackId to it.hasLyrics }
                .distinctUntilChanged()
                .collectLatest { (mediaId, hasLyrics) ->
                    retryJob?.cancelAndJoin()
                    currentMediaId = mediaId
                    currentHasLyrics = hasLyrics
                    // No track is playing, so all three flows are reset without fetching.
                    if (mediaId == null) {
                        _lyrics.value = emptyList()
                        _lyricsError.value = null
                        _lyricsLoading.value = false
                        return@collectLatest
                    }
                    if (!hasLyrics) {
                        _lyrics.value = emptyList()
                        _lyricsError.value = null
                        _lyricsLoading.value = false
                        return@collectLatest
                    }
                    loadLyrics(mediaId)
                }
        }
    }

    fun retryLyrics() {
        // This also runs when the track's lyrics flag is false; an empty result then gets the
        // second message.
        val mediaId = currentMediaId ?: return
        retryJob = viewModelScope.launch { loadLyrics(mediaId) }
    }

    private suspend fun loadLyrics(mediaId: Long) {
        // Cleared before fetching so lines from the previous track never show during the new load.
        _lyrics.value = emptyList()
        _lyricsError.value = null
        _lyricsLoading.value = true
        try {
            val content = catalogRepository.lyrics(mediaId)
            _lyrics.value = content?.let { LrcParser.parse(it) } ?: emptyList()
            // Missing content and content that parses to no lines both end up here.
            if (_lyrics.value.isEmpty()) {
                _lyricsError.value = if (currentHasLyrics) "歌词内容为空" else "暂无字幕"
            }
        } catch (e: Exception) {
            _lyricsError.value = "歌词加载失败，请检查网络后重试"
        } finally {
            // Runs on success, failure and cancellation, so the loading flag never stays true.
            _lyricsLoading.value = false
        }
    }
}
