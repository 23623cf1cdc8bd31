package com.syrozo.audiobible.playback

/**
 * The defaults mean nothing is loaded. currentIndex counts from 1.
 */
data class PlaybackState(
    val isReady: Boolean = false,
    val currentTrackId: Long? = null,
    val title: String = "",
    val folderName: String = "",
    val hasLyrics: Boolean = false,
    val isPlaying: Boolean = false,
    val isBuffering: Boolean = false,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val speed: Float = 1f,
    val currentIndex: Int = 0,
    val queueSize: Int = 0,
    val error: String? = null
)
