package jp.co.jaldevik.japanguide.tw.model.remote.language

import jp.co.jaldevik.japanguide.tw.Constant
import jp.co.jaldevik.japanguide.tw.api.BaseApi
import jp.co.jaldevik.japanguide.tw.model.remote.BaseResponse

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.PUT

class UserLanguageApi(request: UserLanguageRequest) : BaseApi<BaseResponse>() {

    interface RequestService {
        @Headers("Content-Type: application/json")
        @PUT("api/1/user/language")
        fun request(@Body body: UserLanguageRequest): Call<BaseResponse>
    }

    /**
     * Edits the caller's request object in place, so its lang changes too.
     */
    init {
        // remove underscores from the language code
        if (request.lang.contains("_")) {
            // For example, "zh_TW" becomes "zhTW" here and then "zhtw" after lowercasing.
            request.lang = request.lang.replace("_", "")
        }
        // to lower case
        request.lang = request.lang.toLowerCase()
        // the server uses "tl" for the app's Thai language code
        if (request.lang == Constant.APP_THAI_LANG) {
            // Only matches if APP_THAI_LANG is lowercase and has no underscore.
            request.lang = "tl"
        }

        // create call based on request
        call = getClient().create(RequestService::class.java).request(request)
    }
}
