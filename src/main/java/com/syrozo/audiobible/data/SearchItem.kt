/*
 * One search hit; only id is required, and every other field defaults to empty, zero, false or
 * null.
 */
package com.syrozo.audiobible.data

data class SearchItem(
    val id: Long,
    val displayName: String = "",
    val parentPath: String = "",
    val durationMs: Long = 0,
    val hasLyrics: Boolean = false,
    val sizeBytes: Long = 0,
    val audioUrl: String? = null,
    val lyricsUrl: String? = null
)
