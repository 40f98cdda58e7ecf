/*
 * Holds the query values for the position GET, and both start as empty strings.
 */
package jp.co.jaldevik.japanguide.tw.model.remote.updateData

import com.google.gson.annotations.SerializedName

class PositionRequest {
    @SerializedName("lang")
    var lang: String = ""

    @SerializedName("last_update")
    var last_update: String = ""
}
