/*
 * Reply to the credential POST, adding credential and created strings, empty when absent, to the
 * inherited status fields.
 */
package jp.co.jaldevik.japanguide.tw.model.remote.credential

import com.google.gson.annotations.SerializedName

import jp.co.jaldevik.japanguide.tw.model.remote.BaseResponse

class CredentialResponse : BaseResponse() {
    @SerializedName("credential")
    var credential: String = ""
    @SerializedName("created")
    var created: String = ""
}
