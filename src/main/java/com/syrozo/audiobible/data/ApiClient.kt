/*
 * Creates CatalogService instances for server addresses and normalizes addresses the user types.
 * One Moshi instance with Kotlin reflection decodes for every service, and each distinct base URL
 * gets one cached service.
 */
package com.syrozo.audiobible.data

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import com.syrozo.audiobible.BuildConfig
import java.util.concurrent.ConcurrentHashMap
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

class ApiClient {
    private val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
    private val services = ConcurrentHashMap<String, CatalogService>()

    /**
     * Keys are compared exactly as given, so callers pass a normalized address. Retrofit rejects a
     * base URL whose path does not end in '/'.
     */
    fun service(baseUrl: String): CatalogService = services.getOrPut(baseUrl) {
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()
            .create(CatalogService::class.java)
    }

    companion object {
        /**
         * Trims the address, adds http:// when no scheme is given and ends it with a single '/'.
         * A blank address falls back to the default server.
         */
        fun normalizeServerUrl(raw: String): String {
            val trimmed = raw.trim()
            if (trimmed.isEmpty()) return BuildConfig.DEFAULT_SERVER_URL
            val withScheme = if ("://" in trimmed) trimmed else "http://$trimmed"
            return withScheme.trimEnd('/') + "/"
        }
    }
}
