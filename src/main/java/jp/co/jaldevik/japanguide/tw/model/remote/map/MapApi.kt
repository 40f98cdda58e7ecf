/*
 * Constructing MapApi stores an unsent Retrofit Call for GET api/1/map, sending only request.lang
 * as the lang query; getStringClient returns the reply as a String.
 */
package jp.co.jaldevik.japanguide.tw.model.remote.map

import jp.co.jaldevik.japanguide.tw.api.BaseApi

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Query

class MapApi(request: MapRequest) : BaseApi<String>() {

    interface RequestService {
        @GET("api/1/map")
        @Headers("Content-Type: application/json")
        fun request(@Query("lang") language: String): Call<String>
    }

    init {
        // create call based on request
        call = getStringClient().create(RequestService::class.java).request(request.lang)
    }
}
