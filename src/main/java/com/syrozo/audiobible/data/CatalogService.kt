/*
 * Declares the catalog server's GET endpoints for Retrofit, with Moshi decoding the listing and
 * search bodies.
 */
package com.syrozo.audiobible.data

import okhttp3.ResponseBody
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface CatalogService {
    /**
     * A null parentId leaves the query parameter out, which requests the root listing.
     */
    @GET("api/children")
    suspend fun children(@Query("parentId") parentId: Long?): CatalogResponse

    @GET("api/search")
    suspend fun search(@Query("q") query: String, @Query("limit") limit: Int): SearchResponse

    // A missing lyrics file answers 404, which Retrofit raises as HttpException.
    @GET("api/lyrics/{id}")
    suspend fun lyrics(@Path("id") mediaId: Long): ResponseBody
}
