/*
 * Binds one search item and a UI state to a click callback, which receives the item together with
 * that state's search results.
 */
package com.syrozo.audiobible.ui.library

import com.syrozo.audiobible.data.SearchItem

internal class SearchItemClickAction(
    private val onClick: (SearchItem, List<SearchItem>) -> Unit,
    private val item: SearchItem,
    private val ui: LibraryUiState
) : () -> Unit {
    /**
     * Reads searchResults from the held state only when invoked, not when the action is built.
     */
    override fun invoke() = onClick(item, ui.searchResults)
}
