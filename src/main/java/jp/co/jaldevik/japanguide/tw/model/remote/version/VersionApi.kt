/*
 * Builds a GET to the version check endpoint. The constructor wraps the given version in a
 * VersionRequest whose os keeps its default, and sends both values as query parameters.
 */
package jp.co.jaldevik.japanguide.tw.model.remote.version

import jp.co.jaldevik.japanguide.tw.api.BaseApi
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Query

class VersionApi constructor(mVersion : String) : BaseApi<VersionResponse>() {

    init {
        val request = VersionRequest()
        request.version = mVersion
        val apiService = getClient().create(RequestService::class.java)
        // Retrofit only prepares the call here, and nothing is sent until it is executed.
        call = apiService.request(request.os, request.version)
    }

    interface RequestService {
        @GET("api/1/version/check")
        @Headers("Content-Type: application/json")
        fun request(@Query("os") os : String, @Query("version") version : String) : Call<VersionResponse>
    }
}
