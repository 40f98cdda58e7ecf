/*
 * Gson body for the position POST: both coordinates are strings and start empty.
 */
package jp.co.jaldevik.japanguide.tw.model.remote.position

import com.google.gson.annotations.SerializedName

class PositionRequest {
    @SerializedName("latitude")
    var latitude: String = ""

    @SerializedName("longitude")
    var longitude: String = ""
}
