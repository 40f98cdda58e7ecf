/*
 * Gson model of the position GET reply: a date string and a StoreModel list, each left null when
 * the JSON omits it.
 */
package jp.co.jaldevik.japanguide.tw.model.remote.updateData

import com.google.gson.annotations.SerializedName
import jp.co.jaldevik.japanguide.tw.model.local.StoreModel
import jp.co.jaldevik.japanguide.tw.model.remote.BaseResponse

class PositionResponse constructor() : BaseResponse() {

    @SerializedName("date")
    var date: String? = null

    @SerializedName("positions")
    var positions: ArrayList<StoreModel>? = null
}
