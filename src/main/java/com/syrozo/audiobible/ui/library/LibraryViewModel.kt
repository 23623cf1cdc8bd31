/*
 * Drives a catalog browsing screen. It walks a folder tree loaded from CatalogRepository, runs
 * debounced searches, and hands playable entries to PlaybackRepository as a queue. All screen data
 * lives in one LibraryUiState, published through a StateFlow and replaced by copy. Navigation
 * history is kept privately as a stack of parent ids. Each navigation action first sets
 * currentParentId and folderStack, then clears the search, then calls load, which cancels the
 * previous load so only the latest folder fills the state.
 */
package com.syrozo.audiobible.ui.library

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.syrozo.audiobible.data.CatalogNode
import com.syrozo.audiobible.data.CatalogRepository
import com.syrozo.audiobible.data.SearchItem
import com.syrozo.audiobible.playback.PlaybackRepository
import com.syrozo.audiobible.playback.PlaybackTrack
import com.syrozo.audiobible.util.toUserMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class LibraryViewModel(
    private val catalogRepository: CatalogRepository,
    private val playbackRepository: PlaybackRepository
) : ViewModel() {
    private val _uiState = MutableStateFlow(LibraryUiState())
    val uiState: StateFlow<LibraryUiState> = _uiState.asStateFlow()

    // Parent ids of previously visited folders; null stands for the root.
    private val folderStack = ArrayDeque<Long?>()
    /**
     * Folder whose children are shown; null means the root.
     */
    private var currentParentId: Long? = null
    /**
     * Kept so a newer load or search can cancel the one still running.
     */
    private var loadJob: Job? = null
    private var searchJob: Job? = null

    init {
        // The first root load may use cached data because force is false.
        load(parentId = null, force = false)
    }

    fun openFolder(folder: CatalogNode) {
        if (!folder.isFolder) return
        // The current parent is pushed before switching, so goUp returns exactly here.
        folderStack.addLast(currentParentId)
        currentParentId = folder.id
        clearSearchInternal()
        load(parentId = folder.id, force = false)
    }

    fun goUp(): Boolean {
        // Returns false without loading when the stack is empty.
        if (folderStack.isEmpty()) return false
        currentParentId = folderStack.removeLast()
        clearSearchInternal()
        load(parentId = currentParentId, force = false)
        return true
    }

    fun refresh() {
        load(parentId = currentParentId, force = true)
    }

    fun navigateToRoot() {
        folderStack.clear()
        currentParentId = null
        clearSearchInternal()
        load(parentId = null, force = false)
    }

    /**
     * Rebuilds the stack from the breadcrumbs. For crumb ids [a, b, c] and index 2, the stack
     * becomes [null, a, b] and the current folder is c, so repeated goUp calls step back through
     * b, a and then null.
     */
    fun navigateToBreadcrumb(index: Int) {
        val crumbs = _uiState.value.breadcrumbs
        if (index !in crumbs.indices) return
        val ids = crumbs.map { it.id }
        folderStack.clear()
        folderStack.addLast(null)
        for (i in 0 until index) {
            folderStack.addLast(ids[i])
        }
        currentParentId = ids[index]
        clearSearchInternal()
        load(parentId = currentParentId, force = false)
    }

    fun updateQuery(query: String) {
        _uiState.update { it.copy(query = query, searchError = null) }
        // The pending search is cancelled before the blank check, so a search started for an
        // earlier query cannot repopulate results after the query is cleared.
        searchJob?.cancel()
        if (query.isBlank()) {
            _uiState.update {
                it.copy(isSearching = false, searchResults = emptyList())
            }
            return
        }
        _uiState.update { it.copy(isSearching = true) }
        searchJob = viewModelScope.launch {
            // Debounce typing before hitting the repository.
            delay(320)
            // Cancelling during the delay stops the job before the repository is ever called.
            try {
                val results = catalogRepository.search(query.trim(), limit = 80)
                // Drop results that belong to an outdated query.
                if (_uiState.value.query == query) {
                    _uiState.update {
                        it.copy(isSearching = false, searchResults = results, searchError = null)
                    }
                }
            } catch (error: CancellationException) {
                // Rethrown so a cancelled search is not shown as a search error.
                throw error
            } catch (error: Exception) {
                if (_uiState.value.query == query) {
                    _uiState.update {
                        it.copy(
                            isSearching = false,
                            searchResults = emptyList(),
                            searchError = error.toUserMessage("搜索失败")
                        )
                    }
                }
            }
        }
    }

    fun clearSearch() {
        // Unlike clearSearchInternal, this also stops an in-flight search job.
        searchJob?.cancel()
        clearSearchInternal()
    }

    fun playFile(node: CatalogNode, queue: List<CatalogNode>) {
        // Keeps FILE nodes with a non-blank URL. When none qualify, it falls back to the tapped
        // node alone, which mapNotNull still drops if its URL is null.
        val audioNodes = queue
            .filter { it.type == "FILE" && !it.audioUrl.isNullOrBlank() }
            .ifEmpty { listOf(node) }
        val tracks = audioNodes.mapNotNull { candidate ->
            val url = candidate.audioUrl ?: return@mapNotNull null
            PlaybackTrack(
                id = candidate.id,
                title = candidate.displayName,
                hasLyrics = candidate.hasLyrics,
                audioUrl = url
            )
        }
        if (tracks.isEmpty()) return
        // Position of the tapped node in the filtered list. If it was filtered out, playback
        // starts at 0.
        val index = audioNodes.indexOfFirst { it.id == node.id }.coerceAtLeast(0)
        // Labels the queue with the breadcrumb path, for example "A / B".
        val source = _uiState.value.breadcrumbs.joinToString(" / ") { it.name }
        viewModelScope.launch {
            playbackRepository.playQueue(tracks, index, source)
        }
    }

    fun playSearchItem(item: SearchItem, results: List<SearchItem>) {
        // Only results with a non-blank URL are queued. The null check below then just narrows the
        // type.
        val searchable = results.filter { !it.audioUrl.isNullOrBlank() }
        val tracks = searchable.mapNotNull { candidate ->
            val url = candidate.audioUrl ?: return@mapNotNull null
            PlaybackTrack(
                id = candidate.id,
                title = candidate.displayName,
                hasLyrics = candidate.hasLyrics,
                audioUrl = url
            )
        }
        if (tracks.isEmpty()) return
        val index = searchable.indexOfFirst { it.id == item.id }.coerceAtLeast(0)
        // A blank parentPath falls back to a fixed label.
        val source = item.parentPath.ifBlank { "搜索结果" }
        viewModelScope.launch {
            playbackRepository.playQueue(tracks, index, source)
        }
    }

    fun onServerChanged() {
        // Cache and navigation are reset before a forced root reload, so entries cached before the
        // change are not reused.
        catalogRepository.clearCache()
        folderStack.clear()
        currentParentId = null
        searchJob?.cancel()
        // Replacing the whole state empties items and current, so the following load shows
        // isLoading rather than isRefreshing.
        _uiState.value = LibraryUiState()
        load(parentId = null, force = true)
    }

    private fun clearSearchInternal() {
        _uiState.update {
            it.copy(query = "", isSearching = false, searchResults = emptyList(), searchError = null)
        }
    }

    private fun load(parentId: Long?, force: Boolean) {
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // Shows a full loading indicator only when nothing is on screen; otherwise it shows a
            // refresh over the existing listing.
            val hasVisibleContent = _uiState.value.items.isNotEmpty() || _uiState.value.current != null
            _uiState.update {
                it.copy(
                    isLoading = !hasVisibleContent,
                    isRefreshing = hasVisibleContent,
                    canGoUp = folderStack.isNotEmpty(),
                    error = null
                )
            }
            try {
                val loaded = catalogRepository.children(parentId, force)
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        isRefreshing = false,
                        current = loaded.current,
                        breadcrumbs = loaded.breadcrumbs,
                        items = loaded.children,
                        canGoUp = folderStack.isNotEmpty(),
                        error = null
                    )
                }
            } catch (error: CancellationException) {
                // Rethrown so a superseded load does not overwrite state with an error.
                throw error
            } catch (error: Exception) {
                val message = error.toUserMessage("目录加载失败")
                // Items and breadcrumbs are left untouched, so the previous listing stays visible
                // alongside the error.
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        isRefreshing = false,
                        canGoUp = folderStack.isNotEmpty(),
                        error = message
                    )
                }
            }
        }
    }
}
