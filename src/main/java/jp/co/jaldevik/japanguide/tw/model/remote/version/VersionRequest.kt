/*
 * Query values for the version check: os defaults to "android" and version starts empty.
 */
package jp.co.jaldevik.japanguide.tw.model.remote.version

import com.google.gson.annotations.SerializedName

class VersionRequest {
    @SerializedName("os")
    var os : String = "android"

    @SerializedName("version")
    var version : String = ""
}
