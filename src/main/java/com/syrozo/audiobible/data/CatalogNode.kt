/*
 * One catalog entry as decoded from the server's JSON. Any type other than "FILE" counts as a
 * folder.
 */
package com.syrozo.audiobible.data

/**
 * A folder or, when type is "FILE", an audio file. Only id is required.
 */
data class CatalogNode(
    val id: Long,
    val displayName: String = "",
    val type: String = "FOLDER",
    val hasLyrics: Boolean = false,
    val audioUrl: String? = null
) {
    val isFolder: Boolean get() = type != "FILE"
}
