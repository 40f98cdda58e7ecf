/*
 * Sends the user's latitude and longitude as a JSON body in a POST and expects a plain
 * BaseResponse. The init block only prepares the Retrofit call in the inherited call property, and
 * nothing is sent until that call runs.
 */
package jp.co.jaldevik.japanguide.tw.model.remote.position

import jp.co.jaldevik.japanguide.tw.api.BaseApi
import jp.co.jaldevik.japanguide.tw.model.remote.BaseResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

class PositionApi(request: PositionRequest) : BaseApi<BaseResponse>() {

    init {
        val apiService = getClient().create(RequestService::class.java)
        this.call = apiService.request(request)
    }

    interface RequestService {
        @Headers("Content-Type: application/json")
        @POST("api/1/user/position")
        fun request(@Body body: PositionRequest): Call<BaseResponse>
    }

}
