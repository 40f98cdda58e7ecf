/*
 * Fetches map data for a chosen region, saves every file it points to under the app's storage, and
 * reloads the stored-place table in Realm from a downloaded archive. downloadFile builds a
 * MapRequest from the device language and the region code. On a successful reply it collects every
 * string value under the JSON objects "store" and "map" into one URL list. Each URL gets its own
 * asynchronous DownloadFile call, and each body is written to disk on an AsyncTask. For URLs
 * containing "zip", that task then reads the JSON file FileUtil finds in APP_DIR, parses it with
 * Gson and replaces all StoreModel rows in one Realm transaction.
 */
package jp.co.jaldevik.japanguide.tw.ui.citySelect

import android.content.Context
import android.os.AsyncTask
import android.util.Log

import com.google.gson.Gson

import io.realm.Realm

import jp.co.jaldevik.japanguide.tw.BasePresenter
import jp.co.jaldevik.japanguide.tw.MotenaishiDGApplication
import jp.co.jaldevik.japanguide.tw.api.DownloadFile
import jp.co.jaldevik.japanguide.tw.model.local.ListStoreModel
import jp.co.jaldevik.japanguide.tw.model.local.RegionModel
import jp.co.jaldevik.japanguide.tw.model.local.StoreModel
import jp.co.jaldevik.japanguide.tw.model.remote.map.MapApi
import jp.co.jaldevik.japanguide.tw.model.remote.map.MapRequest
import jp.co.jaldevik.japanguide.tw.utility.FileUtil
import jp.co.jaldevik.japanguide.tw.utility.Utility

import okhttp3.ResponseBody

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Presenter CityList
 */
class CityListPresenter : BasePresenter, CityListContract.Presenter {
    /**
     * View this presenter drives; it is handed the presenter during construction.
     */
    private val mView: CityListContract.View
    /**
     * Holds the same Context as the private context field, but is mutable and public.
     */
    var mCityContext: Context

    private val context: Context

    /**
     * All fields are assigned before setPresenter, so a view that calls back into the presenter
     * from setPresenter finds it fully set up.
     */
    constructor(context: Context, mView: CityListContract.View) : super() {
        this.context = context
        this.mView = mView
        this.mCityContext = context
        mView.setPresenter(this)
    }

    /**
     * Has no body, so calling it has no effect.
     */
    override fun showListCity() {

    }

    /**
     * Returns at once; all results arrive on callbacks. A region whose code is null throws
     * NullPointerException before any request is sent.
     */
    override fun downloadFile(item: RegionModel) {
        val request = MapRequest()
        request.lang = Utility.getDeviceLanguage()
        if (item.code == null) {
            throw NullPointerException()
        }
        // The !! cannot fail here, because the null case already threw above.
        request.areaCode = item.code!!
        MapApi(request)
            .requestAsync(object : Callback<String> {

                // A failed request is only logged; the view is not told.
                override fun onFailure(call: Call<String>, t: Throwable) {

                    Log.d("<< ERROR >>", t.message)
                }

                override fun onResponse(call: Call<String>, response: Response<String>) {
                    if (response.isSuccessful) {
                        Log.d("<< RESULT >>", "${response.body()}")

                        val mapResult = response.body()
                        // If the body is not a valid JSON object, this constructor throws.
                        var mainJsonObject = JSONObject(mapResult)
                        // Gathers URLs from both sections in iterator order, "store" before "map".
                        // Duplicates are kept, so the same URL can be downloaded twice.
                        var urlLogo: MutableList<String> = arrayListOf()
                        if (mainJsonObject!!.has("store")) {
                            val jsonObject = mainJsonObject!!.getJSONObject("store")
                            val iter = jsonObject.keys()
                            while (iter.hasNext()) {
                                val key = iter.next()
                                try {
                                    val value = jsonObject!!.get(key) as? String
                                    if (value != null) {
                                        println("$key:${jsonObject.getString(key)}")
                                        urlLogo.add(jsonObject.getString(key))
                                    }
                                } catch (e: Throwable) {
                                    try {
                                        println("$key:${jsonObject.getString(key)}")
                                    } catch (e1: Exception) {
                                        e1.printStackTrace()
                                    }
                                    e.printStackTrace()
                                }

                            }
                        }
                        // Same string-only rule as for "store"; these URLs are appended after the
                        // store ones.
                        if (mainJsonObject!!.has("map")) {
                            val jsonObject = mainJsonObject!!.getJSONObject("map")
                            val iter = jsonObject.keys()
                            while (iter.hasNext()) {
                                val key = iter.next()
                                try {
                                    val value = jsonObject!!.get(key) as? String
                                    if (value != null) {
                                        println("$key:${jsonObject.getString(key)}")
                                        urlLogo.add(jsonObject.getString(key))
                                    }
                                } catch (e: Throwable) {
                                    try {
                                        println("$key:${jsonObject.getString(key)}")
                                    } catch (e1: Exception) {

                                    }
                                    e.printStackTrace()
                                }

                            }
                        }
                        // An empty list starts no downloads and leaves Realm untouched.
                        if (urlLogo!!.isNotEmpty()) {
                            for (url in urlLogo) {
                                // Every URL starts its own request, so downloads finish in any
                                // order. Each callback captures its own url.
                                DownloadFile(url).requestAsync(object : Callback<ResponseBody> {
                                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                                        Log.d("FileDownload", "download fail")
                                    }

                                    override fun onResponse(
                                        call: Call<ResponseBody>,
                                        response: Response<ResponseBody>
                                    ) {
                                        if (response.isSuccessful) {
                                            val body = response.body()
                                            if (body != null) {
                                                // Retrofit on Android delivers callbacks on the main
                                                // thread, so disk writes and Realm work are moved to
                                                // an AsyncTask background thread.
                                                object : AsyncTask<Void, Void, Void>() {
                                                    override fun doInBackground(vararg p0: Void?): Void? {
                                                        var fileName =
                                                            url.substring(
                                                                url.lastIndexOf("/") + 1,
                                                                url.length
                                                            )

                                                        FileUtil.writeResponseBodyToDisk(
                                                            body,
                                                            fileName
                                                        )
                                                        // The substring check matches "zip" anywhere in the
                                                        // URL, not only in the extension.
                                                        if (url.contains("zip")) {
                                                            val fileDir =
                                                                MotenaishiDGApplication.APP_DIR
                                                            val dataPath =
                                                                FileUtil.getJSONFilePathFromDir(
                                                                    fileDir
                                                                )
                                                            val dataJson =
                                                                FileUtil.getJsonData(dataPath)
                                                            // Gson returns null for null or empty input; in that
                                                            // case nothing is written to Realm.
                                                            val listStore: ListStoreModel?
                                                            listStore = Gson().fromJson(
                                                                dataJson,
                                                                ListStoreModel::class.java
                                                            )

                                                            if (listStore != null) {
                                                                // Realm instances are tied to the thread that opened
                                                                // them. This one is opened on the background thread
                                                                // and closed there after the commit.
                                                                val realm: Realm =
                                                                    Realm.getDefaultInstance()
                                                                realm.beginTransaction()
                                                                // Deleting every StoreModel and inserting the new
                                                                // items in the same transaction means the table is
                                                                // replaced as a whole when the commit lands.
                                                                realm.delete(StoreModel::class.java)
                                                                for (item in listStore) {
                                                                    realm.copyToRealm(item)
                                                                }
                                                                realm.commitTransaction()

                                                                realm.close()

                                                            }
                                                        }
                                                        // The task produces no result; Void requires a null
                                                        // return.
                                                        return null
                                                    }
                                                }.execute()
                                            }
                                        }
                                    }
                                })
                            }
                        }
                    }
                }

            })
    }

    /**
     * This lifecycle hook has no body.
     */
    override fun start() {
    }

    /**
     * This lifecycle hook has no body.
     */
    override fun stop() {
    }
}
