/*
 * JSON body for the credential POST; CredentialApi overwrites lang, version and push_token but
 * leaves os as "android".
 */
package jp.co.jaldevik.japanguide.tw.model.remote.credential

import com.google.gson.annotations.SerializedName

class CredentialRequest {
    @SerializedName("lang")
    var lang: String = "en"
    @SerializedName("os")
    var os: String = "android"
    @SerializedName("version")
    var version: String = ""
    @SerializedName("push_token")
    var push_token: String = ""
}
