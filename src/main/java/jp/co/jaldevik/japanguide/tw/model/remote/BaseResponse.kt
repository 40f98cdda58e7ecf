/*
 * Status fields shared by API replies; each stays 0 unless the JSON supplies it.
 */
package jp.co.jaldevik.japanguide.tw.model.remote

import com.google.gson.annotations.SerializedName

open class BaseResponse {
    @SerializedName("result_status")
    var result_status = 0

    @SerializedName("error_code")
    var error_code = 0
}
