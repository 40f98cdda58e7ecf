/*
 * Requests positions for a language and a last_update value, both sent as GET query parameters
 * rather than as a body, and parses the reply into a PositionResponse.
 */
package jp.co.jaldevik.japanguide.tw.model.remote.updateData

import jp.co.jaldevik.japanguide.tw.api.BaseApi
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Query

class PositionApi constructor(request: PositionRequest) : BaseApi<PositionResponse>() {

    init {
        val apiService = getClient().create(RequestService::class.java)
        // Only these two fields are read, so the request's Gson annotations play no part in this
        // GET.
        call =
            apiService.request(request.lang, request.last_update)
    }

    interface RequestService {
        @GET("api/1/position")
        @Headers("Content-Type: application/json")
        fun request(
            @Query("lang") lang: String,
            @Query("last_update") lastUpdate: String
        ): Call<PositionResponse>
    }

}
