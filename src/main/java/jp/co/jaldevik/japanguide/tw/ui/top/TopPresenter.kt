/*
 * Fetches a map-data descriptor from the server, downloads the archive it names on an AsyncTask
 * behind a full-screen progress dialog with a tutorial carousel, then unzips it and imports its
 * JSON store list into Realm. Control runs from downloadZip through the MapApi callback into
 * DownloadFileFromURL. Its worker thread writes mStatus, and onPostExecute or onCancelled reads it
 * to decide what the view is told. The pause and stop listeners cancel the running task, and
 * startNewDownload decides whether the next run appends to the partial file or overwrites it.
 */
package jp.co.jaldevik.japanguide.tw.ui.top

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.AsyncTask
import android.support.v4.view.ViewPager
import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.google.gson.GsonBuilder
import com.google.gson.stream.JsonReader
import com.viewpagerindicator.CirclePageIndicator
import io.realm.Realm
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.InterruptedIOException
import java.net.SocketTimeoutException
import java.net.URL
import java.nio.charset.Charset
import javax.net.ssl.SSLException
import jp.co.jaldevik.japanguide.tw.BasePresenter
import jp.co.jaldevik.japanguide.tw.Constant.Companion.APP_THAI_LANG
import jp.co.jaldevik.japanguide.tw.MotenaishiDGApplication.Companion.APP_DIR
import jp.co.jaldevik.japanguide.tw.R
import jp.co.jaldevik.japanguide.tw.model.local.StoreModel
import jp.co.jaldevik.japanguide.tw.model.local.StoreShotageModel
import jp.co.jaldevik.japanguide.tw.model.remote.BaseResponse
import jp.co.jaldevik.japanguide.tw.model.remote.language.UserLanguageApi
import jp.co.jaldevik.japanguide.tw.model.remote.language.UserLanguageRequest
import jp.co.jaldevik.japanguide.tw.model.remote.map.MapApi
import jp.co.jaldevik.japanguide.tw.model.remote.map.MapRequest
import jp.co.jaldevik.japanguide.tw.ui.tracking.FirebaseAnalyticsHelper
import jp.co.jaldevik.japanguide.tw.utility.DGSharedPreferences
import jp.co.jaldevik.japanguide.tw.utility.Decompress
import jp.co.jaldevik.japanguide.tw.utility.FileUtil
import jp.co.jaldevik.japanguide.tw.utility.SlidingImageAdapter
import jp.co.jaldevik.japanguide.tw.utility.Utility
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The context must be an Activity because init casts it to inflate the dialog, and stopDownload
 * further casts it to TopActivity.
 */
class TopPresenter constructor(private val context: Context,
                               private val mView: TopContract.View
) : BasePresenter(), TopContract.Presenter {
    /**
     * Holds one of the companion status codes; written on the worker thread in doInBackground and
     * read on the main thread by onPostExecute, onCancelled and getDownloadStatus.
     */
    var mStatus: Int = START;
    /**
     * The "resource" URL from the last map response, kept so a resume requests the same file
     * again.
     */
    var mLinkDownload = ""

    // BANNER
    var IMAGES = arrayListOf(R.drawable.banner_bg2, R.drawable.banner_bg2, R.drawable.banner_bg2, R.drawable.banner_bg2, R.drawable.banner_bg2, R.drawable.banner_bg2)
    /**
     * Indexed by the carousel page position, so it must have at least as many entries as IMAGES
     * (six each here).
     */
    var TUTORIAL_TEXT = arrayListOf(R.string.tutorial_1, R.string.tutorial_2, R.string.tutorial_3, R.string.tutorial_4, R.string.tutorial_5, R.string.tutorial_6)

    /**
     * Full-screen, non-cancelable dialog shown in onPreExecute and dismissed on stop, on reaching
     * 100% or in onPostExecute.
     */
    var mProgress: AlertDialog
    /**
     * Assigned when downloadZip's callback starts a task and again on resume.
     */
    lateinit var mDownloadTask: AsyncTask<String, String, String>

    var mTextProgress: TextView
    var mBarProgress: ProgressBar
    var mButtonPause: ImageButton
    var mButtonStop: ImageButton
    var mTextTutorial: TextView
    var mVgTutorial: ViewPager
    var mIndicator: CirclePageIndicator
    /**
     * Plain loading dialog shown once progress reaches 100, while unzip and import still run in
     * the background.
     */
    var dgProgress: Dialog

    /**
     * True makes the next doInBackground overwrite the file from byte zero; false, set only by
     * pause, makes it append to the existing file with a Range request.
     */
    var startNewDownload: Boolean = false;

    /**
     * The three init blocks run in declaration order between the property initializers, so the
     * listeners are attached only in the later blocks, after pauseResume and stopDownload have
     * been assigned.
     */
    init {
        mView.setPresenter(this)

        // This theme, together with the MATCH_PARENT window layout set in onPreExecute, makes the
        // dialog cover the screen.
        val builder = AlertDialog.Builder(context, android.R.style.Theme_Black_NoTitleBar)
        builder.setCancelable(false)

        // Layout of the download progress dialog
        val view = (context as Activity).layoutInflater.inflate(R.layout.dialog_download_progress, null)
        builder.setView(view)
        mProgress = builder.create()
        mTextProgress = view.findViewById(R.id.tv_progress) as TextView
        mBarProgress = view.findViewById(R.id.pb_download) as ProgressBar
        mButtonPause = view.findViewById(R.id.btn_pause) as ImageButton
        mButtonStop = view.findViewById(R.id.btn_stop) as ImageButton
        mTextTutorial = view.findViewById(R.id.text_tutorial) as TextView
        mVgTutorial = view.findViewById(R.id.vg_download_tutorial) as ViewPager
        mIndicator = view.findViewById(R.id.indicator) as CirclePageIndicator

        dgProgress = Dialog(context)
        dgProgress.setCancelable(false)
        dgProgress.setContentView(R.layout.dialog_loading)

        startNewDownload = true

        setStatus(START)
    }

    /**
     * Pausing sets PAUSE and cancels with interrupt; doInBackground then ends through the
     * cancelled-read path without changing the status. Resuming sets START and runs a new task on
     * the same URL, and because startNewDownload is now false, it continues from the file's
     * current length. For example, with 3145728 bytes already on disk, it sends "bytes=3145728-".
     */
    val pauseResume = View.OnClickListener {
        startNewDownload = false

        if (mStatus == DOWNLOADING) { // Pause
            setStatus(PAUSE)
            mButtonPause.setImageResource(R.drawable.btn_resume_dl)

            if (mDownloadTask != null) {
                mDownloadTask.cancel(true)
            }
        } else if (mStatus == PAUSE) { // Resume
            setStatus(START)
            mButtonPause.setImageResource(R.drawable.btn_pause)

            if (mDownloadTask != null) {
                mDownloadTask = DownloadFileFromURL().execute(mLinkDownload)
            }
        }
    }

    init {
        mButtonPause.setOnClickListener(pauseResume)
    }

    /**
     * Marks the next download to start fresh and sets STOP so onCancelled resets the bar. If a
     * language change was pending, it asks the activity to show the language dialog again.
     */
    val stopDownload = View.OnClickListener {
        startNewDownload = true
        if (mDownloadTask != null) {
            mButtonPause.setImageResource(R.drawable.btn_pause)
            setStatus(STOP)
            mDownloadTask.cancel(true)
            mProgress.dismiss()
        }

        // A non-empty KEY_LANG_TEMP means the download was for a language switch that is not yet
        // committed; doInBackground promotes it to KEY_LANG only after a successful import.
        val lang = DGSharedPreferences.getPreferences(DGSharedPreferences.KEY_LANG_TEMP, "")
        if (lang!!.isNotEmpty()) {
            (context as TopActivity).showDialogChangeLanguage()
        }
    }

    init {
        mButtonStop.setOnClickListener(stopDownload)
    }

    /**
     * The request language is the pending KEY_LANG_TEMP if set, else the saved KEY_LANG, else the
     * device language. Underscores are then removed and the code is lowercased before conversion,
     * so "zh_TW" becomes "zhtw" first.
     */
    override fun downloadZip() {
        val request = MapRequest()
        request.lang = Utility.getDeviceLanguage()
        var lang = DGSharedPreferences.getPreferences(DGSharedPreferences.KEY_LANG_TEMP, "")
        val langPref = DGSharedPreferences.getPreferences(DGSharedPreferences.KEY_LANG, "")
        if (!lang.isNullOrEmpty()) {
            request.lang = lang!!
        } else if (!langPref.isNullOrEmpty()) {
            request.lang = langPref!!
        }

        if (request.lang!!.contains("_")) request.lang = request.lang!!.replace("_", "")

        request.lang = Utility.convertLanguageCode(request.lang!!.toLowerCase())

        // Every failure path reports onDownloadFail: a network error, a non-2xx response, an
        // unparsable body, or a missing or empty "resource". "last_update" and "cds_path" are
        // saved even when the resource is missing.
        MapApi(request).requestAsync(object : Callback<String> {
            override fun onFailure(call: Call<String>, t: Throwable) {
                Log.d("<< ERROR >>", t.message)
                mView.onDownloadFail()
            }

            override fun onResponse(call: Call<String>, response: Response<String>) {
                if (response.isSuccessful) {
                    val jObj = try { JSONObject(response.body()) } catch (e: JSONException) { mView.onDownloadFail(); return }

                    if (jObj.has("last_update")) {
                        val lastUpdate = jObj.getString("last_update")
                        DGSharedPreferences.setPreferences(DGSharedPreferences.KEY_LAST_UPDATE, lastUpdate)
                    }

                    if (jObj.has("cds_path")) {
                        val cdsPath = jObj.getString("cds_path")
                        DGSharedPreferences.setPreferences(DGSharedPreferences.KEY_CDS_PATH, cdsPath)
                    }

                    if (jObj.has("resource")) {
                        mLinkDownload = jObj.getString("resource")

                        if (mLinkDownload.isNotEmpty()) {
                            mDownloadTask = DownloadFileFromURL().execute(mLinkDownload)
                        } else {
                            mView.onDownloadFail()
                        }
                    } else {
                        mView.onDownloadFail()
                    }
                } else {
                    mView.onDownloadFail()
                }
            }
        })
    }

    /**
     * An AsyncTask runs onPreExecute, onProgressUpdate and onPostExecute on the main thread and
     * doInBackground on a worker. A cancelled task gets onCancelled instead of onPostExecute,
     * which is how pause and stop avoid the success or failure callbacks.
     */
    inner class DownloadFileFromURL : AsyncTask<String, String, String>() {

        /**
         * Restores the buttons and listeners on every run, because reaching 100% in
         * onProgressUpdate hides pause, swaps the stop icon and removes its listener.
         */
        override fun onPreExecute() {
            super.onPreExecute()

            mButtonPause.visibility = View.VISIBLE
            mButtonStop.visibility = View.VISIBLE
            mButtonPause.setImageResource(R.drawable.btn_pause)
            mButtonStop.setImageResource(R.drawable.btn_cancel_dl)
            mButtonStop.setOnClickListener(stopDownload)
            mButtonPause.setOnClickListener(pauseResume)
            mProgress.show()

            val window = mProgress.window
            window?.setLayout(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)

            // ADD BANNER
            mVgTutorial.adapter = SlidingImageAdapter(context, IMAGES)
            mIndicator!!.setViewPager(mVgTutorial)
            mVgTutorial!!.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

                override fun onPageSelected(position: Int) {
                    // The selected page position picks the matching caption, so page 2 shows
                    // tutorial_3.
                    mTextTutorial.text = context.getString(TUTORIAL_TEXT[position])
                }

                override fun onPageScrollStateChanged(state: Int) {

                }

                override fun onPageScrolled(position: Int, positionOffset: Float,
                                            positionOffsetPixels: Int) {
                }
            })
            mVgTutorial!!.currentItem = 0
            mTextTutorial.text = context.getString(TUTORIAL_TEXT[0])
        }

        override fun doInBackground(vararg f_url: String): String? {
            var count = 0
            var output: FileOutputStream? = null
            var input: BufferedInputStream? = null
            setStatus(DOWNLOADING)
            var _currentFileSize: Long = 0
            try {
                // The local file name is the text after the last slash, so a URL ending in
                // /map_en.zip is saved as map_en.zip in APP_DIR.
                val nameZip = f_url[0].substring(f_url[0].lastIndexOf("/") + 1, f_url[0].length)
                val url = URL(f_url[0])
                val connection = url.openConnection()
                val fileDownload = File(APP_DIR + File.separator + nameZip)
                // Partial resume happens only after a pause and only when the earlier file still
                // exists; otherwise the whole file is requested.
                if (!startNewDownload && fileDownload.exists()) {
                    // Download some parts
                    _currentFileSize = fileDownload.length()
                    // Request only the bytes after those already downloaded
                    connection.setRequestProperty("Range",
                            ("bytes=" + _currentFileSize) + "-")
                }
                // Each limit is 30 seconds; when one expires, SocketTimeoutException is thrown and
                // handled below as ERROR.
                connection.connectTimeout = 30000
                connection.readTimeout = 30000
                // connect
                connection.connect()
                // getting file length
                var lengthOfFile = connection!!.contentLength
                // input stream to read file - with 8k buffer
                input = BufferedInputStream(connection.inputStream, 8192)

                // Created with mkdir, which makes only the last directory level, and only if it is
                // missing.
                val direct = File(APP_DIR)

                if (!direct.exists()) {
                    direct.mkdir()
                }

                // On resume the server reports only the remaining bytes, so the bytes already on
                // disk are added to get the full length. For example, 2 MB on disk plus 8 MB
                // remaining gives 10 MB, and the file is opened in append mode.
                if (!startNewDownload) {
                    output = FileOutputStream(APP_DIR + File.separator + nameZip, true)
                    lengthOfFile += _currentFileSize.toInt()
                } else {
                    output = FileOutputStream(APP_DIR + File.separator + nameZip)
                }
                val data = ByteArray(1024)
                // Keep total file size to calculate percent
                var total: Long = 0
                // Starting total at the existing size makes the percentage cover the whole file,
                // not just this run.
                if (_currentFileSize > 0) {
                    total += _currentFileSize
                }

                while ({ count = input!!.read(data); count }() != -1) {
                    total += count

                    // Publish the progress
                    val progress = (total * 100 / lengthOfFile).toInt()
                    // Sent as a string, which onProgressUpdate compares to "100".
                    publishProgress("" + progress)
                    output.write(data, 0, count)
                    // A paused or stopped task ends here, as an interrupted read would end it.
                    if (isCancelled) throw InterruptedIOException()
                }

                // Only files whose name contains "zip" are unpacked and imported; any other file
                // is just saved.
                if (nameZip.contains("zip")) {
                    // The old image directory is removed before unzipping so images from an
                    // earlier archive do not remain.
                    val image = File(APP_DIR + File.separator + "image")
                    if (image.exists()) {
                        deleteRecursive(image)
                    }

                    if (!image.parentFile.exists()) {
                        image.parentFile.mkdirs()
                    }

                    val start = System.currentTimeMillis()
                    Decompress.unzip(File(APP_DIR + File.separator + nameZip), File(APP_DIR))
                    Log.d("Download", "Unzip Elapsed: ${System.currentTimeMillis() - start}")

                    var directory= direct.absolutePath
                    // readJsonStream rethrows import failures, and the catch blocks below turn
                    // them into ERROR.
                    val fileJsonPath = FileUtil.getJSONFilePathFromDir(directory)
                    readJsonStream(fileJsonPath)
                    Log.d("Download", "Read data Elapsed: ${System.currentTimeMillis() - start}")

                    // This flag is set only after the import has completed without an exception.
                    DGSharedPreferences.setPreferences(DGSharedPreferences.KEY_DATA_IMPORTED, true)
                    val lang = DGSharedPreferences.getPreferences(DGSharedPreferences.KEY_LANG_TEMP, "")
                    if (lang!!.isNotEmpty()) {
                        DGSharedPreferences.setPreferences(DGSharedPreferences.KEY_LANG, lang)
                        DGSharedPreferences.removePreferences(DGSharedPreferences.KEY_LANG_TEMP)
                        // "tl" is mapped to APP_THAI_LANG before building the locale and sending
                        // it; every other code is used as stored.
                        val code = if (lang == "tl") APP_THAI_LANG else lang
                        val locale = Utility.getLocale(code!!)
                        Utility.updateResources(context, locale)
                        sendLanguage(code)
                    }

                    // Falls back to "en" for the analytics event when no language is saved.
                    val language: String = DGSharedPreferences.getPreferences(DGSharedPreferences.KEY_LANG, "en")!!
                    val langItem = Utility.convertLanguageCodeTracking(language)
                    FirebaseAnalyticsHelper.logEvent(context, FirebaseAnalyticsHelper.CATEGORY_LANG, langItem)
                }

                // flushing output
                output.flush()

                // closing streams
                output.close()
                input.close()

                // COMPLETE is reached only after download, unzip, import and stream closing have
                // all succeeded.
                setStatus(COMPLETE)
            } catch (e: SocketTimeoutException) {
                output?.close()
                input?.close()
                setStatus(ERROR)
            } catch (e: SSLException) {
                output?.close()
                input?.close()
                setStatus(ERROR)
            } catch (e: IOException) {
                output?.close()
                input?.close()
                // A paused or stopped task keeps its status; any other failure is a download error.
                if (!isCancelled) setStatus(ERROR)
                e.printStackTrace()
            } catch (e: Exception) {
                output?.close()
                input?.close()
                setStatus(ERROR)
                e.printStackTrace()
            }


            return f_url[0]
        }

        private fun readFromFile(fileName: String): String {
            try {
                val files = File(fileName)
                val inputStream = FileInputStream(files)
                val bufi = BufferedInputStream(inputStream)
                val buffer = ByteArray(bufi.available())
                bufi.read(buffer)
                bufi.close()
                return String(buffer, Charset.forName("UTF-8"))
            } catch (e: IOException) {
                e.printStackTrace()
                return ""
            }
        }

        /**
         * Updating progress bar
         */
        override fun onProgressUpdate(vararg progress: String) {
            // The value is always 0 to 100 here, matching the bar's range.
            mBarProgress.progress = Integer.parseInt(progress[0])
            mTextProgress.text = "${progress[0]}%"

            // At 100 the byte transfer is done, but unzip and import continue, so the download
            // dialog gives way to the loading dialog and stop is disabled for the import.
            if (progress[0] == "100") {
                mButtonPause.visibility = View.GONE
                mButtonStop.setImageResource(R.drawable.btn_complete)
                mButtonStop.setOnClickListener(null)
                mProgress.dismiss()
                if (!mProgress!!.isShowing) {
                    dgProgress.show()
                }
            }
        }

        /**
         * After completing background task
         */
        override fun onPostExecute(file_url: String) {
            // Runs only for a task that was not cancelled; a status other than COMPLETE or ERROR
            // leaves the view uninformed.
            if (mProgress!!.isShowing) {
                mProgress!!.dismiss()
            }

            if (dgProgress.isShowing) {
                dgProgress.dismiss()
            }

            if (mStatus == COMPLETE) {
                mBarProgress.progress = 0
                mTextProgress.text = "0%"
                mView.onDownloadSuccess()
            } else if (mStatus == ERROR) {
                mView.onDownloadFail()
            }
        }

        /**
         * Only STOP resets and closes the dialog; after a pause it stays open with the resume
         * button.
         */
        override fun onCancelled() {
            super.onCancelled()

            if (mStatus == STOP) {
                mBarProgress.progress = 0
                mTextProgress.text = "0%"
                mProgress.dismiss()
            }
        }
    }

    /**
     * A plain field write, called from both the main thread and the worker thread.
     */
    fun setStatus(status: Int) {
        mStatus = status
    }

    override fun getDownloadStatus(): Int {
        return mStatus
    }

    /**
     * Fire-and-forget: both callbacks ignore the result, so a failed send does not affect the
     * import.
     */
    fun sendLanguage(language: String) {
        val reqPostData = UserLanguageRequest()
        reqPostData.lang = language

        UserLanguageApi(reqPostData).requestAsync(object : Callback<BaseResponse> {
            override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
            }

            override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
            }
        })
    }

    /**
     * Closing the reader in finally also closes the wrapped file streams, whether or not the
     * import succeeds.
     */
    @Throws(IOException::class)
    fun readJsonStream(fileName: String) {
        val fis = FileInputStream(File(fileName))
        val bis = BufferedInputStream(fis)

        val reader = JsonReader(InputStreamReader(bis, "UTF-8"))
        try {
            readStoreArray(reader)
        } catch (e: Exception) {
            e.printStackTrace()
            // The import failed: the caller reports the download as failed.
            throw e
        } finally {
            reader.close()
        }
    }

    /**
     * Expects a top-level JSON array of store objects, parsed one by one with Gson's streaming
     * reader. Everything, including the deleteAll, happens in one transaction, so an exception
     * keeps the earlier data. Each store is written twice, as a StoreModel and as its
     * StoreShotageModel copy. copyToRealmOrUpdate replaces a record with the same primary key, so
     * a repeated store in the array keeps its last entry.
     */
    @Throws(IOException::class)
    fun readStoreArray(reader: JsonReader) {
        val realm = Realm.getDefaultInstance()
        realm.beginTransaction()
        try {
            // Old data goes in the import's transaction, so a failed import keeps it.
            realm.deleteAll()
            reader.beginArray()

            val gsonBuilder = GsonBuilder()
            val gson = gsonBuilder.create()

            while (reader.hasNext()) {
                val item = gson.fromJson<StoreModel>(reader, StoreModel::class.java)

                // Copy value to another model
                val temp = copyMainValue(item)

                realm.copyToRealmOrUpdate(item)
                realm.copyToRealmOrUpdate(temp)
            }

            reader.endArray()
            realm.commitTransaction()
        } catch (e: Exception) {
            // A bad record cancels the whole import.
            realm.cancelTransaction()
            throw e
        } finally {
            realm.close()
        }
    }

    /**
     * Copies the fields positionally into the constructor, so the argument order must match
     * StoreShotageModel's parameters; one position is filled with "" instead of a StoreModel
     * field.
     */
    fun copyMainValue(data: StoreModel): StoreShotageModel {
        val temp = StoreShotageModel(data.storeId, data.storeCode, data.name, data.storeType, data.topDisplay,
                data.priority, data.nameEn, data.startDate, data.endDate, data.cityCode, data.areaCode, data.categoryId,
                data.categorySmall, data.storeDetail, data.latitude, data.longitude, data.image1, data.expireDate,
                data.couponLabel, data.couponStartDate, data.deleteFlg, data.storeHiddenFlg, "", data.geoRadius, data.geoMessage, data.geoType, data.geoTitle)

        return temp
    }

    /**
     * Deletes children depth-first so each directory is empty before its own delete.
     */
    fun deleteRecursive(fileOrDirectory: File) {
        if (fileOrDirectory.isDirectory) {
            for (child in fileOrDirectory.listFiles()) {
                deleteRecursive(child)
            }
        }

        fileOrDirectory.delete()
    }

    /**
     * Acts only while DOWNLOADING. For a paused task it just sets startNewDownload, so the next
     * download starts fresh. Unlike stopDownload, it never prompts for a language change.
     */
    override fun cancelDownload() {
        startNewDownload = true
        if (mStatus == DOWNLOADING) {
            if (mDownloadTask != null) {
                mButtonPause.setImageResource(R.drawable.btn_pause)
                setStatus(STOP)
                mDownloadTask.cancel(true)
                mProgress.dismiss()
            }
        }
    }

    /**
     * Status codes for mStatus, compared only by equality. START is set in init and on resume, and
     * the task replaces it with DOWNLOADING once doInBackground begins.
     */
    companion object {
        val DOWNLOADING = 0
        val COMPLETE = 1
        val PAUSE = 2
        val ERROR = 3
        val START = 4
        val STOP = 5
    }

    /**
     * Nothing to do on start or stop; the work is driven by downloadZip and the dialog buttons.
     */
    override fun start() {

    }

    override fun stop() {

    }
}
