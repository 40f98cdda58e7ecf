/*
 * Every public getter goes through build, which settles the final base URL. It then returns the
 * cached Retrofit for that URL, logging flag and token flag, or creates one through create. The
 * cache map is shared state guarded by @Synchronized on build, so concurrent callers get the same
 * instance.
 */
package jp.co.jaldevik.japanguide.tw.api

import android.os.Handler
import android.os.Looper
import jp.co.jaldevik.japanguide.tw.utility.DGSharedPreferences
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

/**
 * Builds the Retrofit clients of BaseApi. The system property `api.base.url`, when set, takes the
 * place of the given base URL. The token clients send the stored credential with every request.
 * Callbacks run on the main thread, as on Android.
 */
object RetrofitClient {

    fun getClient(baseUrl: String): Retrofit? = build(baseUrl, false, false)

    fun getClient(baseUrl: String, isShowLog: Boolean): Retrofit? = build(baseUrl, isShowLog, false)

    fun getClientWithToken(baseUrl: String): Retrofit? = build(baseUrl, false, true)

    fun getStringClientWithToken(baseUrl: String, isShowLog: Boolean): Retrofit? = build(baseUrl, isShowLog, true)

    /** One client per base URL and variant: each OkHttpClient keeps its own connections and threads. */
    private val clients = HashMap<String, Retrofit>()

    @Synchronized
    private fun build(baseUrl: String, isShowLog: Boolean, withToken: Boolean): Retrofit {
        var url = System.getProperty("api.base.url") ?: baseUrl
        // Retrofit rejects a base URL whose path does not end in a slash, so one is appended: a
        // base ending in /api becomes /api/.
        if (!url.endsWith("/")) url += "/"
        // The key joins the three values with spaces, e.g. "<url> true false", so a logging and a
        // non-logging client for the same URL are separate instances.
        return clients.getOrPut("$url $isShowLog $withToken") { create(url, isShowLog, withToken) }
    }

    private fun create(url: String, isShowLog: Boolean, withToken: Boolean): Retrofit {
        val http = OkHttpClient.Builder()
        if (withToken) {
            http.addInterceptor { chain ->
                val token = DGSharedPreferences.getPreferences(DGSharedPreferences.KEY_TOKEN, "")
                chain.proceed(chain.request().newBuilder().header("Authorization", "Bearer $token").build())
            }
        }
        if (isShowLog) {
            http.addInterceptor(HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.HEADERS))
        }
        // ScalarsConverterFactory comes first, so String and primitive bodies are handled as plain
        // text before Gson would try to parse them as JSON.
        return Retrofit.Builder()
            .baseUrl(url)
            .client(http.build())
            .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }
}
