/*
 * Holds one immutable snapshot of the library screen, with catalog-browsing fields and search
 * fields side by side; whether search is active is derived from the query, not stored.
 */
package com.syrozo.audiobible.ui.library

import com.syrozo.audiobible.data.Breadcrumb
import com.syrozo.audiobible.data.CatalogNode
import com.syrozo.audiobible.data.SearchItem

data class LibraryUiState(
    // 目录导航状态
    val isLoading: Boolean = true,
    val isRefreshing: Boolean = false,
    val current: CatalogNode? = null,
    val breadcrumbs: List<Breadcrumb> = emptyList(),
    val items: List<CatalogNode> = emptyList(),
    val canGoUp: Boolean = false,
    val error: String? = null,
    // 搜索状态
    val query: String = "",
    val isSearching: Boolean = false,
    val searchResults: List<SearchItem> = emptyList(),
    val searchError: String? = null
) {
    /**
     * A query of only whitespace, such as "  ", counts as not searching, so the catalog view stays
     * active.
     */
    val inSearchMode: Boolean get() = query.isNotBlank()
}
