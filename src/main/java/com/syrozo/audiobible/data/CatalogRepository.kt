/*
 * Loads catalog listings, search results and lyrics from the server currently named in settings,
 * and keeps listings and lyrics in memory. Each cached lookup reads the base URL first and keys
 * its entry as "baseUrl|id", so switching servers never returns data cached from another server.
 * Search results are not cached, and clearCache empties every store.
 */
package com.syrozo.audiobible.data

import java.io.IOException
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import retrofit2.HttpException

class CatalogRepository(
    private val settingsRepository: SettingsRepository,
    private val apiClient: ApiClient
) {
    private val catalogCache = ConcurrentHashMap<String, CatalogResponse>()
    // Keyed like catalogCache, by base URL and id, so another server's lyrics never return.
    private val lyricCache = ConcurrentHashMap<String, String>()
    /**
     * Holds keys in the same format for items whose lyrics request returned 404; lyrics checks
     * this set before lyricCache.
     */
    private val noLyricIds = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())

    suspend fun children(parentId: Long?, force: Boolean = false): CatalogResponse {
        val baseUrl = settingsRepository.currentBaseUrl()
        // A null parentId maps to 0, so the root listing and an id of 0 share one entry.
        val key = "$baseUrl|${parentId ?: 0L}"
        // force skips only the cache read; the fresh response still replaces the cached entry.
        if (!force) {
            catalogCache[key]?.let { return it }
        }
        val response = apiClient.service(baseUrl).children(parentId)
        catalogCache[key] = response
        return response
    }

    suspend fun search(query: String, limit: Int = 80): List<SearchItem> {
        val baseUrl = settingsRepository.currentBaseUrl()
        return apiClient.service(baseUrl).search(query, limit).items
    }

    @Throws(IOException::class)
    suspend fun lyrics(mediaId: Long): String? {
        val baseUrl = settingsRepository.currentBaseUrl()
        val key = "$baseUrl|$mediaId"
        if (noLyricIds.contains(key)) {
            return null
        }
        lyricCache[key]?.let { return it }
        return try {
            val body = apiClient.service(baseUrl).lyrics(mediaId)
            body.use { responseBody ->
                val text = responseBody.string()
                lyricCache[key] = text
                text
            }
        } catch (ex: HttpException) {
            // A 404 means the item has no lyrics; remember it to avoid asking again
            if (ex.code() == 404) {
                noLyricIds.add(key)
                null
            } else {
                // Other HTTP errors propagate and nothing is recorded, so a later call asks the
                // server again.
                throw ex
            }
        }
    }

    suspend fun baseUrl(): String = settingsRepository.currentBaseUrl()

    fun clearCache() {
        catalogCache.clear()
        lyricCache.clear()
        noLyricIds.clear()
    }
}
