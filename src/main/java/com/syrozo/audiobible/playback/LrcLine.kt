/*
 * One timed lyric: the time it starts, in milliseconds, and its text.
 */
package com.syrozo.audiobible.playback

data class LrcLine(
    val timeMs: Long,
    val text: String
)
