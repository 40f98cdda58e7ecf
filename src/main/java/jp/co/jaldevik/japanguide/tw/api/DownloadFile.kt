/*
 * Wraps a streamed GET of any given URL. The constructor builds the Retrofit call through
 * BaseApi's client with logging switched on, and callers run it later with requestAsync or
 * requestSync.
 */
package jp.co.jaldevik.japanguide.tw.api

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Streaming
import retrofit2.http.Url

class DownloadFile(link: String) : BaseApi<ResponseBody>() {

    interface FileServer {
        @Streaming
        @GET
        fun downloadFile(@Url url: String): Call<ResponseBody>
    }

    init {
        val downloadService = getClient(true)
            .create(FileServer::class.java)
        call = downloadService.downloadFile(link)
    }

}
