/*
 * JSON body for the language PUT; UserLanguageApi turns "zh_TW" into "zhtw".
 */
package jp.co.jaldevik.japanguide.tw.model.remote.language

import com.google.gson.annotations.SerializedName

class UserLanguageRequest {
    @SerializedName("lang")
    var lang: String = ""
}
