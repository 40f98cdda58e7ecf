/*
 * Gson model of the version check reply, where update_type stays 0 when the JSON omits it.
 */
package jp.co.jaldevik.japanguide.tw.model.remote.version

import com.google.gson.annotations.SerializedName
import jp.co.jaldevik.japanguide.tw.model.remote.BaseResponse

class VersionResponse : BaseResponse() {
    @SerializedName("update_type")
    var update_type = 0
}
