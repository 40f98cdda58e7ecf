/*
 * Passed to an asynchronous Retrofit call, so the app goes on without waiting. Because both bodies
 * are empty, the server's reply, whether success or error, changes no state.
 */
package jp.co.jaldevik.japanguide.tw.ui.top

import jp.co.jaldevik.japanguide.tw.model.remote.BaseResponse

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Both results of sending the language are ignored; neither callback does anything.
 */
class SendLanguageCallback : Callback<BaseResponse> {
    override fun onFailure(call: Call<BaseResponse>, t: Throwable) {

    }

    override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {

    }


}
