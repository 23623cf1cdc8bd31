/*
 * Wraps the list of search hits; search returns only its items.
 */
package com.syrozo.audiobible.data

data class SearchResponse(
    val items: List<SearchItem> = emptyList()
)
