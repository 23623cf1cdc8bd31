/*
 * A queued track: id, title, lyrics flag and the audio address to stream.
 */
package com.syrozo.audiobible.playback

data class PlaybackTrack(
    val id: Long,
    val title: String,
    val hasLyrics: Boolean,
    val audioUrl: String
)
