/*
 * Holds lang and areaCode; MapApi puts only lang into the query.
 */
package jp.co.jaldevik.japanguide.tw.model.remote.map

import com.google.gson.annotations.SerializedName

class MapRequest {
    @SerializedName("lang")
    var lang: String = ""
    @SerializedName("area_code")
    var areaCode: String = ""
}
