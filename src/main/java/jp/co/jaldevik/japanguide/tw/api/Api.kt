/*
 * Holds the string constants for talking to the server: a base address, relative endpoint paths
 * under api/1, and the parameter names that requests send.
 */
package jp.co.jaldevik.japanguide.tw.api

object Api {
    /**
     * The object includes api url
     */
    object Url {
        const val BaseUrl: String = "https://app-server.example"
        /**
         * The brace segment uses the same text as Keys.ApiName, so one path template can stand for
         * any endpoint name.
         */
        const val ApiPath = "api/1/{ApiName}"
        const val language = "api/1/user/language"
        const val credential = "api/1/credential"
        const val versionCheck = "api/1/version/check"
        const val userPosition = "api/1/user/position"
        const val map = "api/1/map"
        const val position = "api/1/position"
    }

    object Keys {
        const val ApiName = "ApiName"
        const val os = "os"
        const val longitude = "longitude"
        const val latitude = "latitude"
        const val area_code = "area_code"
        const val version = "version"
        const val push_token = "push_token"
        const val lang = "lang"
        const val last_update = "last_update"
    }
}
