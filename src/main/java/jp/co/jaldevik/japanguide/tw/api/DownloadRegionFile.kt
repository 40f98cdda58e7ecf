/*
 * Prepares a streamed GET of one fixed zip path, resolved against the base URL. The init block
 * stores the call so BaseApi's requestAsync or requestSync can run it.
 */
package jp.co.jaldevik.japanguide.tw.api

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Streaming

/**
 * Request to download the region file.
 */
class DownloadRegionFile : BaseApi<ResponseBody>() {

    interface FileServer {
        @Streaming
        @GET("storage/kantou/kantou_en.zip")
        fun downloadFile(): Call<ResponseBody>
    }

    init {
        val downloadService = getClient(true)
            .create(FileServer::class.java)
        call = downloadService.downloadFile()
    }

}
