/*
 * Constructing CredentialApi fills a CredentialRequest with the caller's version and push token,
 * then stores an unsent Retrofit Call for POST api/1/credential in the inherited call field.
 */
package jp.co.jaldevik.japanguide.tw.model.remote.credential

import jp.co.jaldevik.japanguide.tw.api.BaseApi
import jp.co.jaldevik.japanguide.tw.utility.Utility

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

class CredentialApi(mVersion: String, token: String) : BaseApi<CredentialResponse>() {

    interface RequestService {
        @Headers("Content-Type: application/json")
        @POST("api/1/credential")
        fun request(@Body body: CredentialRequest): Call<CredentialResponse>
    }

    init {
        // Create Request
        val request = CredentialRequest()
        request.version = mVersion
        request.push_token = token
        // The language comes from the device through Utility, not from the caller.
        request.lang = Utility.convertLanguageCode(Utility.getDeviceLanguage())

        // create call based on request
        call = getClient().create(RequestService::class.java).request(request)
    }
}
