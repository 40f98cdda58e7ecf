package jp.co.jaldevik.japanguide.tw.api

import java.io.IOException
import java.net.SocketTimeoutException

import jp.co.jaldevik.japanguide.tw.utility.DGSharedPreferences

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit

abstract class BaseApi<T>() {
    /**
     * Subclasses assign this in their init. While it is null, the request methods do nothing or
     * fail.
     */
    protected var call: Call<T>? = null

    /**
     * Async request with call function
     * @param callback: is the callback of request
     */
    fun requestAsync(callback: Callback<T>) {
        call?.enqueue(callback)
    }

    /**
     * Sync request with execute function
     * @return is the retrofit2 response contains the resource of api request
     */
    @Throws(IOException::class)
    fun requestSync(): Response<T>? {
        return try {
            // Only a timeout yields null. Other IOExceptions propagate to the caller.
            call?.execute()!!
        } catch (e: SocketTimeoutException) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Get the default client with base url
     * @return the client of retrofit2
     */
    open fun getClient(): Retrofit {
        // A stored non-empty token selects the client variant that carries the token. An empty or
        // absent token selects the plain client.
        val token = DGSharedPreferences.getPreferences(DGSharedPreferences.KEY_TOKEN, "")
        return if (token.isNullOrEmpty()) {
            RetrofitClient.getClient(Api.Url.BaseUrl)!!
        } else {
            RetrofitClient.getClientWithToken(Api.Url.BaseUrl)!!
        }
    }

    /**
     * Get the String client with base url
     * @return the client of retrofit2
     */
    open fun getStringClient(): Retrofit {
        val token = DGSharedPreferences.getPreferences(DGSharedPreferences.KEY_TOKEN, "")
        return if (token.isNullOrEmpty()) {
            RetrofitClient.getClient(Api.Url.BaseUrl)!!
        } else {
            RetrofitClient.getStringClientWithToken(Api.Url.BaseUrl, true)!!
        }
    }

    /**
     * Get the default client with base url and log setting
     * @param isShowLog is set show the log or not
     * @return the client of retrofit2
     */
    open fun getClient(isShowLog: Boolean): Retrofit {
        // This overload always uses the plain client, whatever token is stored.
        return RetrofitClient.getClient(Api.Url.BaseUrl, isShowLog)!!
    }

}
