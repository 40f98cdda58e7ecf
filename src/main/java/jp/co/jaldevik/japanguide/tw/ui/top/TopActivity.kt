/*
 * The top screen shows a banner carousel, a language button, a help-page button and a one-time
 * usage notice, and it runs the data download. downloadZip asks MapApi for a resource URL and
 * starts DownloadFileFromURL. That task streams the file into the app directory, and after a pause
 * it resumes with an HTTP Range header. For a zip it unpacks the file and replaces the Realm store
 * tables with the JSON inside. mStatus is set on the worker thread and read on the main thread in
 * onPostExecute and onCancelled, and startNewDownload decides whether a run truncates the file or
 * appends to it. A pending language in KEY_LANG_TEMP becomes KEY_LANG only after a successful zip
 * import; until then the change-language dialog can be offered.
 */
package jp.co.jaldevik.japanguide.tw.ui.top

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.v4.view.ViewPager
import android.util.Log
import android.view.View

import com.google.gson.GsonBuilder
import com.google.gson.stream.JsonReader
import com.tmall.ultraviewpager.UltraViewPager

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
import java.util.Locale

import javax.net.ssl.SSLException
import kotlin.jvm.internal.Ref

import jp.co.jaldevik.japanguide.tw.BaseActivity
import jp.co.jaldevik.japanguide.tw.Constant
import jp.co.jaldevik.japanguide.tw.MotenaishiDGApplication
import jp.co.jaldevik.japanguide.tw.R
import jp.co.jaldevik.japanguide.tw.adapter.BannerAdapter
import jp.co.jaldevik.japanguide.tw.model.local.StoreModel
import jp.co.jaldevik.japanguide.tw.model.local.StoreShotageModel
import jp.co.jaldevik.japanguide.tw.model.remote.BaseResponse
import jp.co.jaldevik.japanguide.tw.model.remote.language.UserLanguageApi
import jp.co.jaldevik.japanguide.tw.model.remote.language.UserLanguageRequest
import jp.co.jaldevik.japanguide.tw.model.remote.map.MapApi
import jp.co.jaldevik.japanguide.tw.model.remote.map.MapRequest
import jp.co.jaldevik.japanguide.tw.ui.main.MainActivity
import jp.co.jaldevik.japanguide.tw.ui.settingLanguage.SettingLanguageActivity
import jp.co.jaldevik.japanguide.tw.ui.tracking.FirebaseAnalyticsHelper
import jp.co.jaldevik.japanguide.tw.ui.webview.WebviewActivity
import jp.co.jaldevik.japanguide.tw.utility.DGSharedPreferences
import jp.co.jaldevik.japanguide.tw.utility.Decompress
import jp.co.jaldevik.japanguide.tw.utility.FileUtil
import jp.co.jaldevik.japanguide.tw.utility.SlidingImageAdapter
import jp.co.jaldevik.japanguide.tw.utility.Utility

import kotlinx.android.synthetic.main.activity_top.*

import org.jetbrains.anko.alert
import org.jetbrains.anko.noButton
import org.jetbrains.anko.okButton
import org.jetbrains.anko.yesButton
import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Implements TopContract.View. onCreate replaces any presenter passed through setPresenter with a
 * new TopPresenter built on this activity.
 */
class TopActivity : BaseActivity(), TopContract.View {
    private var mPresenter: TopContract.Presenter? = null
    /**
     * Set in onCreate when the launching intent carries CHANGE_LANGUAGE. While true, onCreate and
     * onResume never show the change-language dialog.
     */
    var mIsBackFromLanguageScreen = false
    /**
     * When true, onCreate and onResume skip showing the change-language dialog.
     */
    var mIsShowDialogLanguage = false
    /**
     * Created with the activity on the main thread, so posted runnables update views on that
     * thread. It drives the loading-dots runnable, and onPostExecute and onCancelled remove that
     * runnable again.
     */
    val handler = Handler()

    /**
     * Values kept in mStatus through setStatus. DOWNLOADING is set while the read loop runs,
     * COMPLETE and ERROR are read by onPostExecute, PAUSE and START are toggled by the pause
     * button, and STOP is set by the stop button and by cancelDownload.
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
     * Holds a value only after downloadZip or a resume has executed a task. Pause, stop and
     * cancelDownload cancel through this reference.
     */
    lateinit var mDownloadTask: AsyncTask<String, String, String>
    lateinit var dgProgress: Dialog
    /**
     * Each image list has six entries and lines up by index with the six strings in TUTORIAL_TEXT,
     * because onPageSelected looks up TUTORIAL_TEXT[position]. A list longer than TUTORIAL_TEXT
     * would throw when its extra pages are selected.
     */
    var IMAGES_EN = arrayListOf(R.drawable.en_1, R.drawable.en_2, R.drawable.en_3, R.drawable.en_4, R.drawable.en_5, R.drawable.en_6)
    var IMAGES_KO = arrayListOf(R.drawable.ko_1, R.drawable.ko_2, R.drawable.ko_3, R.drawable.ko_4, R.drawable.ko_5, R.drawable.ko_6)
    var IMAGES_TL = arrayListOf(R.drawable.tl_1, R.drawable.tl_2, R.drawable.tl_3, R.drawable.tl_4, R.drawable.tl_5, R.drawable.tl_6)
    var IMAGES_ZHCN = arrayListOf(R.drawable.zhcn_1, R.drawable.zhcn_2, R.drawable.zhcn_3, R.drawable.zhcn_4, R.drawable.zhcn_5, R.drawable.zhcn_6)
    var IMAGES_ZHTW = arrayListOf(R.drawable.zhtw_1, R.drawable.zhtw_2, R.drawable.zhtw_3, R.drawable.zhtw_4, R.drawable.zhtw_5, R.drawable.zhtw_6)
    var TUTORIAL_TEXT = arrayListOf(R.string.tutorial_1, R.string.tutorial_2, R.string.tutorial_3, R.string.tutorial_4, R.string.tutorial_5, R.string.tutorial_6)

    override fun setPresenter(presenter: TopContract.Presenter) {
        mPresenter = presenter
    }

    /**
     * Builds the screen, wires the buttons, shows the usage notice until the user agrees, and may
     * offer the change-language dialog. The pause and stop listeners are built here and reattached
     * by every download task in onPreExecute.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_top)
        mPresenter = TopPresenter(this, this)

        FirebaseAnalyticsHelper.logEvent(this, FirebaseAnalyticsHelper.CATEGORY_PAGE, "Start")
        val intent = intent
        val bundle = intent.extras
        if (bundle != null && intent.hasExtra("CHANGE_LANGUAGE")) {
            mIsBackFromLanguageScreen = true
        }
        // The banner pager loops without end and scrolls itself, using the interval given to
        // setAutoScroll.
        val adapter = BannerAdapter(listOf<Int>(R.drawable.banner_bg1, R.drawable.banner_bg2, R.drawable.banner_bg3))
        // Built once with the loading layout. It cannot be cancelled, so the back key does not
        // dismiss it.
        dgProgress = Dialog(this)
        dgProgress.setCancelable(false)
        dgProgress.setContentView(R.layout.dialog_loading)
        vg_thumb.setScrollMode(UltraViewPager.ScrollMode.HORIZONTAL)
        vg_thumb.adapter = adapter
        vg_thumb.setInfiniteLoop(true)
        vg_thumb.setAutoScroll(2000)

        btn_start.setOnClickListener(StartButtonClickListener(this))
        btn_language.setOnClickListener {
            val intent = Intent(this@TopActivity, SettingLanguageActivity::class.java)
            startActivity(intent)
        }

        // Opens a local help page. A pending language in KEY_LANG_TEMP wins over the device
        // language. For example, "ko" gives index_ko.html, "th" gives index_tl.html, and any other
        // stored value gives the English page. When nothing is pending, the Utility checks run in
        // the order ko, tl, zhcn, zhtw, and English is the fallback.
        btn_delete_realm.setOnClickListener {
            val intent = Intent(this@TopActivity, WebviewActivity::class.java)
            intent.putExtra(Constant.KEY_SCREEN_NAME, getString(R.string.text_lost_or_stolen))
            val langTemp = DGSharedPreferences.getPreferences(DGSharedPreferences.KEY_LANG_TEMP)
            // The elvis binds tighter than the comparison, so a null or empty value both become 0
            // and take the device-language branch.
            if(langTemp?.length?:0 > 0){
                when(langTemp){
                    // Locale.KOREAN, SIMPLIFIED_CHINESE and TRADITIONAL_CHINESE print as "ko",
                    // "zh_CN" and "zh_TW", so the stored pending code must use those exact forms
                    // to match.
                    Locale.KOREAN.toString() -> {
                        intent.putExtra(Constant.KEY_URL, "file:///android_asset/trouble_page/index_ko.html")
                    }
                    Locale.SIMPLIFIED_CHINESE.toString() -> {
                        intent.putExtra(Constant.KEY_URL, "file:///android_asset/trouble_page/index_zhcn.html")
                    }
                    Locale.TRADITIONAL_CHINESE.toString() -> {
                        intent.putExtra(Constant.KEY_URL, "file:///android_asset/trouble_page/index_zhtw.html")
                    }
                    "th" -> {
                        intent.putExtra(Constant.KEY_URL, "file:///android_asset/trouble_page/index_tl.html")
                    }
                    else -> {
                        intent.putExtra(Constant.KEY_URL, "file:///android_asset/trouble_page/index_en.html")
                    }
                }
            } else {
                when {
                    Utility.isKo() -> {
                        intent.putExtra(Constant.KEY_URL, "file:///android_asset/trouble_page/index_ko.html")
                    }
                    Utility.isTl() -> {
                        intent.putExtra(Constant.KEY_URL, "file:///android_asset/trouble_page/index_tl.html")
                    }
                    Utility.isZhcn() -> {
                        intent.putExtra(Constant.KEY_URL, "file:///android_asset/trouble_page/index_zhcn.html")
                    }
                    Utility.isZhtw() -> {
                        intent.putExtra(Constant.KEY_URL, "file:///android_asset/trouble_page/index_zhtw.html")
                    }
                    else -> {
                        intent.putExtra(Constant.KEY_URL, "file:///android_asset/trouble_page/index_en.html")
                    }
                }
            }
            startActivity(intent)
        }
        // The notice cannot be cancelled and has only the agree button, so the flag is written
        // only when the user agrees. Until then the notice appears on every onCreate.
        if (!DGSharedPreferences.getPreferences(DGSharedPreferences.KEY_SHOW_POLICY, false)) {
            alert(getString(R.string.notes_on_use_top_screen), getString(R.string.note_on_use)) {
                positiveButton(getString(R.string.text_agree)) {
                    DGSharedPreferences.setPreferences(DGSharedPreferences.KEY_SHOW_POLICY, true)
                }
                isCancelable = false
            }.show()
        }

        // check for close switching language dialog, but still not finish download.
        val lang = DGSharedPreferences.getPreferences(DGSharedPreferences.KEY_LANG, "")
        // The dialog is offered only when all of these hold: a pending language differs from the
        // current one, data has been imported before, the presenter is not downloading, and
        // neither guard flag is set. When a language is pending but no current one is stored, the
        // device language is stored as current instead.
        val langTemp = DGSharedPreferences.getPreferences(DGSharedPreferences.KEY_LANG_TEMP, "")
        if (!langTemp.isNullOrEmpty()) {
            if (lang!!.isNotEmpty()) {
                if (langTemp != lang && DGSharedPreferences.getPreferences(DGSharedPreferences.KEY_DATA_IMPORTED, false) && mPresenter?.getDownloadStatus() != TopPresenter.DOWNLOADING && !mIsShowDialogLanguage && !mIsBackFromLanguageScreen) {
                    showDialogChangeLanguage()
                }
            } else {
                DGSharedPreferences.setPreferences(DGSharedPreferences.KEY_LANG, Utility.getDeviceLanguage())
            }
        }

        // Pausing cancels the running task and leaves the partial file on disk. Resuming starts a
        // fresh task on the same mLinkDownload. Because startNewDownload is false at that point,
        // the new task appends from the current file size.
        pauseResume = View.OnClickListener {
            startNewDownload = false
            if (mStatus == DOWNLOADING) {
                setStatus(PAUSE)
                btn_pause.setImageResource(R.drawable.btn_resume_dl)
                if (mDownloadTask != null)
                    mDownloadTask.cancel(true)
            } else if (mStatus == PAUSE) {
                setStatus(START)
                btn_pause.setImageResource(R.drawable.btn_pause)
                if (mDownloadTask != null) {
                    mDownloadTask = DownloadFileFromURL().execute(mLinkDownload)
                }
            }
        }
        btn_pause.setOnClickListener(pauseResume)
        // Stop sets startNewDownload to true so the next start truncates the file. It sets STOP so
        // that onCancelled resets the progress bar and hides the download view.
        stopDownload = View.OnClickListener {
            startNewDownload = true
            if (mDownloadTask != null) {
                btn_pause.setImageResource(R.drawable.btn_pause)
                setStatus(STOP)
                mDownloadTask.cancel(true)
                hideDownloadView()

            }
            // check for close switching language dialog, but still not finish download.
            if (DGSharedPreferences.getPreferences(DGSharedPreferences.KEY_LANG_TEMP , "")!!.length > 0) {
                showDialogChangeLanguage()
            }
        }
    }

    /**
     * Repeats the language check from onCreate with two differences: it also needs
     * MotenaishiDGApplication.isFromBackground, and it reads mStatus instead of the presenter. It
     * clears isFromBackground before showing the dialog, so the dialog appears at most once per
     * return from background. With no current language stored, the device language is saved
     * whether or not a language is pending.
     */
    override fun onResume() {
        super.onResume()
        val lang = DGSharedPreferences.getPreferences(DGSharedPreferences.KEY_LANG, "")
        val langTemp = DGSharedPreferences.getPreferences(DGSharedPreferences.KEY_LANG_TEMP, "")
        // check for close switching language dialog, but still not finish download.
        if (!langTemp.isNullOrEmpty()) {
            if (lang!!.isNotEmpty()) {
                if (langTemp != lang && MotenaishiDGApplication.isFromBackground && DGSharedPreferences.getPreferences(DGSharedPreferences.KEY_DATA_IMPORTED, false) && mStatus != TopPresenter.DOWNLOADING) {
                    if (!mIsShowDialogLanguage && !mIsBackFromLanguageScreen) {
                        MotenaishiDGApplication.isFromBackground = false
                        showDialogChangeLanguage()
                    }
                }
            } else {
                DGSharedPreferences.setPreferences(DGSharedPreferences.KEY_LANG, Utility.getDeviceLanguage())
            }
        } else {
            if (lang!!.isEmpty()) {
                DGSharedPreferences.setPreferences(DGSharedPreferences.KEY_LANG, Utility.getDeviceLanguage())
            }
        }
    }

    fun showDialogChangeLanguage() {
        // keep the language that was in use before the switch; declining reapplies it
        val lang = Ref.ObjectRef<String?>()
        lang.element = DGSharedPreferences.getPreferences(DGSharedPreferences.KEY_LANG, "")
        ChangeLanguageDialog(this, lang).invoke()
    }

    /**
     * Opens MainActivity on top of this screen; this activity is not finished.
     */
    override fun onDownloadSuccess() {
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
    }

    /**
     * Skipped while the activity is finishing, since there is no screen left to show the alert on.
     * Its OK button brings back the top layout.
     */
    override fun onDownloadFail() {
        if (!this@TopActivity.isFinishing) {
            alert(getString(R.string.downloading_fail), getString(R.string.alert_download_fail)) {
                okButton { hideDownloadView() }
            }.show()
        }
    }

    /**
     * Leaving the screen cancels an active download and, through cancelDownload, makes the next
     * start begin again from byte zero.
     */
    override fun onStop() {
        super.onStop()
        cancelDownload()
    }

    /**
     * Swaps the top layout for the download layout and fills the tutorial pager. The image set
     * follows the pending language, or the current language when nothing is pending. The checks
     * run in the order ko, tl, zhcn, zhtw, and English is the fallback.
     */
    override fun showDownloadView() {
        layout_download_progress.visibility = View.VISIBLE
        layout_top.visibility = View.GONE

        var langTemp = DGSharedPreferences.getPreferences(DGSharedPreferences.KEY_LANG_TEMP)
        if (langTemp.isNullOrEmpty()) {
            langTemp = DGSharedPreferences.getPreferences(DGSharedPreferences.KEY_LANG)
        }
        when {
            Utility.isKo(langTemp) -> {
                vg_download_tutorial.adapter = SlidingImageAdapter(this, IMAGES_KO)
            }
            Utility.isTl(langTemp) -> {
                vg_download_tutorial.adapter = SlidingImageAdapter(this, IMAGES_TL)
            }
            Utility.isZhcn(langTemp) -> {
                vg_download_tutorial.adapter = SlidingImageAdapter(this, IMAGES_ZHCN)
            }
            Utility.isZhtw(langTemp) -> {
                vg_download_tutorial.adapter = SlidingImageAdapter(this, IMAGES_ZHTW)
            }
            else -> {
                vg_download_tutorial.adapter = SlidingImageAdapter(this, IMAGES_EN)
            }
        }
        indicator.setViewPager(vg_download_tutorial)
        // The caption follows the selected page index, so every image list must have no more
        // entries than TUTORIAL_TEXT.
        vg_download_tutorial.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                text_tutorial.text = getString(TUTORIAL_TEXT[position])
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })
        // The caption is set directly because selecting the first page at setup does not fire
        // onPageSelected.
        vg_download_tutorial.setCurrentItem(0)
        text_tutorial.text = getString(TUTORIAL_TEXT[0])
        FirebaseAnalyticsHelper.logEvent(this, FirebaseAnalyticsHelper.CATEGORY_PAGE, "Tutorial")
    }

    /**
     * Reverses showDownloadView. It is called on fail-alert OK, on stop, in onPostExecute, and in
     * onCancelled for STOP.
     */
    override fun hideDownloadView() {
        layout_download_progress.visibility = View.GONE
        layout_top.visibility = View.VISIBLE
    }


    /**
     * Built in onCreate. Each task's onPreExecute reattaches them, because the last progress
     * update removes the stop listener.
     */
    lateinit var pauseResume: View.OnClickListener
    lateinit var stopDownload: View.OnClickListener
    /**
     * True means the next download truncates the file; false means it appends after a pause.
     */
    var startNewDownload = true
    /**
     * Written by the worker thread in doInBackground and read on the main thread in onPostExecute,
     * onCancelled, onResume and cancelDownload.
     */
    var mStatus = TopPresenter.START
    /**
     * Kept after downloadZip so that a resume can request the same URL again.
     */
    var mLinkDownload: String = ""

    /**
     * Streams the URL given as the first argument into the app directory. For a zip it then
     * unpacks the file, imports the JSON into Realm and updates preferences. The result is
     * reported only through mStatus, which onPostExecute or onCancelled read on the main thread.
     */
    inner class DownloadFileFromURL : AsyncTask<String, String, String>() {


        /**
         * Runs on the main thread before the download. It shows pause and stop with their default
         * images, because a finished earlier run left pause hidden and stop showing the complete
         * image.
         */
        override fun onPreExecute() {
            super.onPreExecute()
            val activity = this@TopActivity
            //show button pause and stop
            activity.btn_pause.visibility = View.VISIBLE
            activity.btn_stop.visibility = View.VISIBLE

            //default is pause image
            activity.btn_pause.setImageResource(R.drawable.btn_pause)
            activity.btn_stop.setImageResource(R.drawable.btn_cancel_dl)
            activity.btn_stop.setOnClickListener(stopDownload)
            activity.btn_pause.setOnClickListener(pauseResume)
        }

        /**
         * Runs on a worker thread. Every failure is caught here and turned into a status, and the
         * URL is returned unchanged.
         */
        override fun doInBackground(vararg f_url: String): String? {
            setStatus(DOWNLOADING)
            var readCount = 0
            var inputStream: BufferedInputStream? = null
            var output: FileOutputStream? = null
            try {
                // The file name is the part after the last slash; for example, "a/b/map.zip" gives
                // "map.zip".
                val fileName = f_url[0].substring(f_url[0].lastIndexOf("/") + 1, f_url[0].length)
                val url = URL(f_url[0])
                val connection = url.openConnection()
                val mFile = File(MotenaishiDGApplication.APP_DIR + File.separator + fileName)
                var downloadedSize = 0L
                // startNewDownload is false only after the pause button has been used. Stop and
                // cancelDownload set it back to true, so the next run truncates and starts from
                // byte zero. It is read once, so a pause during this run changes neither choice.
                val newDownload = startNewDownload
                if (!newDownload) {
                    if (mFile.exists()) {
                        // We generate range as per current size of temp download file so that we can resume a particular download
                        downloadedSize = mFile.length()
                        // For example, a 40000-byte partial file sends "bytes=40000-", asking only
                        // for the rest of the file.
                        connection.setRequestProperty("Range", "bytes=" + downloadedSize + "-")
                    }
                }

                // Both timeouts are 30 seconds. Running out of either ends in the
                // SocketTimeoutException branch with ERROR.
                connection.setConnectTimeout(30000)
                connection.setReadTimeout(30000)
                connection.connect()
                // this will be useful so that you can show a typical 0-100% progress bar
                var lenghtOfFile = connection.getContentLength()

                inputStream = BufferedInputStream(connection.inputStream, 8192)
                val rootFileDownload = File(MotenaishiDGApplication.APP_DIR)
                if (!rootFileDownload.exists()) {
                    // mkdir creates only the last path level, so the parent of APP_DIR must
                    // already exist.
                    rootFileDownload.mkdir()
                }
                if (!newDownload) {
                    // Open stream to temp download file so that we append fetched data to it.
                    output = FileOutputStream(MotenaishiDGApplication.APP_DIR + File.separator + fileName, true)
                    lenghtOfFile += downloadedSize.toInt()
                } else {
                    // Without the append flag the file is truncated, which discards any earlier
                    // partial data.
                    output = FileOutputStream(MotenaishiDGApplication.APP_DIR + File.separator + fileName)
                }
                val data = ByteArray(1024)
                var total = 0L
                // Counting starts from the bytes already on disk, so the percentage is of the
                // whole file and not just this run.
                if (downloadedSize > 0) {
                    total = downloadedSize
                }
                // Reads up to 1024 bytes into data and keeps the count in readCount, so the loop
                // test and the loop body share the same value.
                fun invoke(): Int { readCount = inputStream!!.read(data); return readCount }

                while (invoke() != -1) {
                    total += readCount.toLong()
                    // Integer percent of the full size; for example, 50000 of 100000 bytes gives
                    // "50". Progress is published before the chunk is written.
                    val publishProgress = (total * 100 / lenghtOfFile).toInt().toString()
                    publishProgress(publishProgress)
                    output.write(data, 0, readCount)
                    // A paused or stopped task ends here, as an interrupted read would end it.
                    if (isCancelled) throw InterruptedIOException()
                }
                // Any name containing "zip" is treated as the data archive; other files are only
                // saved.
                if (fileName.contains("zip")) {
                    // delete old image folder
                    val imageFolder = File(MotenaishiDGApplication.APP_DIR + File.separator + "image")
                    if (imageFolder.exists()) {
                        deleteRecursive(imageFolder)
                    }
                    if (!imageFolder.parentFile.exists())
                        imageFolder.parentFile.mkdirs()
                    System.currentTimeMillis()
                    //Unzip file
                    Decompress.unzip(File(MotenaishiDGApplication.APP_DIR + File.separator + fileName), File(MotenaishiDGApplication.APP_DIR))
                    //clear old data and read the data in JSON file and save to Realm
                    val rootFile = rootFileDownload.absolutePath
                    // readJsonStream rethrows import errors. They land in the catch blocks below
                    // and set ERROR, and then none of the preferences below are written.
                    readJsonStream(FileUtil.getJSONFilePathFromDir(rootFile))

                    //This line is set to true when download data updated file success
                    DGSharedPreferences.setPreferences(DGSharedPreferences.KEY_DATA_IMPORTED, true)
                    DGSharedPreferences.removePreferences(DGSharedPreferences.LAST_SHOW_CAMPAIN)
                    DGSharedPreferences.removePreferences(DGSharedPreferences.NOT_SHOW_CAMPAIN_TODAY)
                    //Save download file success time
                    DGSharedPreferences.setPreferences(DGSharedPreferences.KEY_LAST_SHOW_UPDATE, System.currentTimeMillis())
                    // The pending language is promoted to current. KEY_LANG stores the raw value,
                    // so "tl" is saved as "tl" and only then mapped to Constant.APP_THAI_LANG for
                    // the locale and the API call.
                    var lang = DGSharedPreferences.getPreferences(DGSharedPreferences.KEY_LANG_TEMP, "")
                    if (lang!!.isNotEmpty()) {
                        DGSharedPreferences.setPreferences(DGSharedPreferences.KEY_LANG, lang)
                        DGSharedPreferences.removePreferences(DGSharedPreferences.KEY_LANG_TEMP)
                        if (lang == "tl") {
                            lang = Constant.APP_THAI_LANG
                        }
                        val locale = Utility.getLocale(lang!!)
                        setLanguage(locale)
                        //call api
                        sendLanguage(lang)
                    }

                    // Tracking uses the stored current language, which is "en" when none is
                    // stored.
                    val lang1 = DGSharedPreferences.getPreferences(DGSharedPreferences.KEY_LANG, "en")
                    val trackingLang = Utility.convertLanguageCodeTracking(lang1!!)
                    FirebaseAnalyticsHelper.logEvent(this@TopActivity, FirebaseAnalyticsHelper.CATEGORY_LANG, trackingLang)
                }
                output.flush()
                output.close()
                if(inputStream!=null)
                inputStream?.close()
                // COMPLETE is reached only after the whole stream is read and, for a zip, the
                // import has finished.
                setStatus(COMPLETE)
            } catch (e: SocketTimeoutException) {
                if (output != null) output.close()
                if(inputStream!=null)
                inputStream?.close()
                setStatus(ERROR)
            } catch (e: SSLException) {
                if (output != null) output.close()
                if(inputStream!=null)
                inputStream?.close()
                setStatus(ERROR)
            } catch (e: IOException) {
                if (output != null) output.close()
                if(inputStream!=null)
                inputStream?.close()
                // A paused or stopped task keeps its status; any other failure is a download error.
                if (!isCancelled) setStatus(ERROR)
                e.printStackTrace()
            }catch (e: Exception) {
                if (output != null) output.close()
                if(inputStream!=null)
                inputStream?.close()
                setStatus(ERROR)
                e.printStackTrace()
            }
            // Returns the URL it was given. onPostExecute receives it but decides only from
            // mStatus.
            return f_url[0]
        }

        /**
         * Runs on the main thread. When the text reaches exactly "100", pause is hidden, stop
         * shows the complete image and loses its listener, and the loading dots start while the
         * unzip and import continue.
         */
        override fun onProgressUpdate(vararg progress: String) {
            // updating progress bar value
            pb_download.progress = Integer.parseInt(progress[0])
            // updating percentage value
            tv_progress.text = progress[0] + "%"
            if (progress[0] == "100") {
                btn_pause.visibility = View.GONE
                btn_stop.setImageResource(R.drawable.btn_complete)
                btn_stop.setOnClickListener(null)
                setTextLoading()
            }
        }

        /**
         * AsyncTask runs this only for tasks that were not cancelled. It stops the dots and hides
         * the download view. COMPLETE resets the progress and opens MainActivity, ERROR shows the
         * fail alert, and any other status does nothing more.
         */
        override fun onPostExecute(file_url: String) {
            pbUnzip.visibility = View.GONE
            if (task != null)
                handler.removeCallbacks(task)
            hideDownloadView()
            //Download ok
            if (mStatus == COMPLETE) {
                //set default progress
                pb_download.progress = 0
                tv_progress.text = "0%"
                //when success unzip file and download file
                onDownloadSuccess()
            } else if (mStatus == ERROR) {
                // Download failure
                onDownloadFail()
            }

        }

        /**
         * Runs instead of onPostExecute after cancel. Only STOP resets the progress and hides the
         * view; a PAUSE keeps them so the resumed task continues from the same place.
         */
        override fun onCancelled() {
            super.onCancelled()
            if (mStatus == STOP) {
                pb_download.progress = 0
                tv_progress.text = "0%"
                hideDownloadView()
            }
            if (task != null)
                handler.removeCallbacks(task)
        }
    }



    /**
     * Deletes depth-first, because File.delete cannot remove a directory that still has entries.
     */
    fun deleteRecursive(fileOrDirectory: File) {
        if (fileOrDirectory.isDirectory)
            for (child in fileOrDirectory.listFiles())
                deleteRecursive(child)

        fileOrDirectory.delete()
    }

    /**
     * Called from both the worker thread and the main thread.
     */
    fun setStatus(status: Int) {
        mStatus = status
    }

    /**
     * Always makes the next download start from byte zero. It cancels only a task in DOWNLOADING
     * status. A paused task was already cancelled, so its partial file is kept on disk but will be
     * truncated on the next start.
     */
    fun cancelDownload() {
        startNewDownload = true
        // User is still downloading
        if (mStatus == TopPresenter.DOWNLOADING) {

            if (mDownloadTask != null) {
                btn_pause.setImageResource(R.drawable.btn_pause)
                setStatus(TopPresenter.STOP)
                mDownloadTask.cancel(true)
                hideDownloadView()
            }
        }
    }

    //------------Progress loading-------------
    var task: Runnable? = null

    // animates trailing dots on the loading text every 500 ms, resetting after five
    fun setTextLoading() {
        var pos = 0
        var mLoadingText = getString(R.string.text_check_update_data)
        tv_progress.text = mLoadingText
        task = object : Runnable {
            override fun run() {
                // Runs 1 to 5 each add a dot, and run 6 removes every "." from the text and resets
                // the count. For "Loading" the text goes from "Loading." up to "Loading....." and
                // then back to "Loading".
                pos++
                handler.postDelayed(this, 500L)
                if (pos > 5) {
                    pos = 0
                    mLoadingText = mLoadingText.replace(".", "")
                } else {
                    mLoadingText = mLoadingText + "."
                }
                // The synthetic view can be null once the layout is gone, while the runnable keeps
                // rescheduling itself until removeCallbacks is called.
                if (tv_progress != null) {
                    tv_progress.text = mLoadingText
                }
            }
        }
        // The runnable reschedules itself every 500 ms until onPostExecute or onCancelled removes
        // it.
        handler.post(task)
    }

    /**
     * Parses the file as UTF-8 JSON whose top level must be an array of store objects. Closing the
     * JsonReader in finally also closes the streams it wraps.
     */
    @Throws(IOException::class)
    fun readJsonStream(fileName: String) {
        val inputStream = FileInputStream(File(fileName))
        val buffer = BufferedInputStream(inputStream)

        val reader = JsonReader(InputStreamReader(buffer, "UTF-8"))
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

    @Throws(IOException::class)
    fun readStoreArray(reader: JsonReader) {
        // Opens a Realm instance on the calling worker thread and closes it in finally whether or
        // not the import succeeds.
        val realm = Realm.getDefaultInstance()
        // The old stores are cleared and all records go into one transaction that is committed
        // only after the whole array has been read, so a failed import keeps the old stores.
        realm.beginTransaction()
        try {
            realm.delete(StoreModel::class.java)
            realm.delete(StoreShotageModel::class.java)
            reader.beginArray()
            val gson1 = GsonBuilder().create()
            while (reader.hasNext()) {
                // Gson reads one object at a time from the stream, so the whole array is never
                // held in memory at once.
                val model = gson1.fromJson<StoreModel>(reader, StoreModel::class.java)

                // Each store is saved twice: once as StoreModel and once as a StoreShotageModel
                // copy. With copyToRealmOrUpdate, a later record with the same primary key
                // replaces an earlier one.
                val modelShotage = copyMainValue(model)
                realm.copyToRealmOrUpdate(model)

                realm.copyToRealmOrUpdate(modelShotage)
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
     * Builds a StoreShotageModel from the StoreModel's fields in constructor order. One position
     * gets "" instead of a value from the model.
     */
    fun copyMainValue(data: StoreModel): StoreShotageModel {
        return StoreShotageModel(data.storeId,
                data.storeCode,
                data.name,
                data.storeType,
                data.topDisplay,
                data.priority,
                data.nameEn,
                data.startDate,
                data.endDate,
                data.cityCode,
                data.areaCode,
                data.categoryId,
                data.categorySmall,
                data.storeDetail,
                data.latitude,
                data.longitude,
                data.image1,
                data.expireDate,
                data.couponLabel,
                data.couponStartDate,
                data.deleteFlg,
                data.storeHiddenFlg,
                "",
                data.geoRadius,
                data.geoMessage,
                data.geoType,
                data.geoTitle)
    }

    /**
     * Sends the language to the server and ignores the result, since both callbacks are empty.
     */
    fun sendLanguage(language: String) {
        val userLanguageApi = UserLanguageApi(UserLanguageRequest().apply { this.lang = language })
        userLanguageApi.requestAsync(object : Callback<BaseResponse> {
            override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
            }

            override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
            }
        })
    }

    /**
     * Picks the request language in this order: pending language, then current language, then
     * device language. Underscores are removed and the result lowercased before
     * convertLanguageCode; for example, "zh_TW" becomes "zhtw".
     */
    fun downloadZip() {
        val request = MapRequest().apply {
            this.lang = Utility.getDeviceLanguage()
        }
        val langTemp = DGSharedPreferences.getPreferences(DGSharedPreferences.KEY_LANG_TEMP, "")
        val lang = DGSharedPreferences.getPreferences(DGSharedPreferences.KEY_LANG, "")
        if (!langTemp.isNullOrEmpty()) {
            request.lang = langTemp!!
        } else if (!lang.isNullOrEmpty()) {
            request.lang = lang!!
        }
        if (request.lang.contains("_")) {
            request.lang = request.lang.replace("_", "")
        }
        val lang1 = request.lang.toLowerCase()

        request.lang = Utility.convertLanguageCode(lang1)
        MapApi(request).requestAsync(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {


                //Response url download

                if (response.isSuccessful) {
                    // A body that is not a JSON object counts as a failed download.
                    val jobResult = try { JSONObject(response.body()) } catch (e: JSONException) { onDownloadFail(); return }
                    // last_update and cds_path are stored when present, even when the response has
                    // no usable resource.
                    if (jobResult.has("last_update")) {
                        val last_update = jobResult.getString("last_update")
                        DGSharedPreferences.setPreferences(DGSharedPreferences.KEY_LAST_UPDATE, last_update)
                    }


                    if (jobResult.has("cds_path")) {
                        val cds_path = jobResult.getString("cds_path")
                        DGSharedPreferences.setPreferences(DGSharedPreferences.KEY_CDS_PATH, cds_path)
                    }

                    if (jobResult.has("resource")) {
                        // A missing or empty resource URL counts as a failed download.
                        mLinkDownload = jobResult.getString("resource")
                        if (!mLinkDownload.isNullOrEmpty()) {
                            // The download view is shown before the task starts, so the task's
                            // onPreExecute sets up buttons that are already visible.
                            showDownloadView()
                            mDownloadTask = DownloadFileFromURL().execute(mLinkDownload)
                        } else {
                            onDownloadFail()
                        }

                    } else {
                        onDownloadFail()
                    }
                } else {
                    onDownloadFail()
                }
            }

            // A network or conversion failure is logged and shown as a failed download.
            override fun onFailure(call: Call<String>, t: Throwable) {
                Log.d("<< ERROR >>", t.message.toString())
                onDownloadFail()
            }
        })
    }

    /**
     * Above API 25 the base context is wrapped with the pending language, or with the current
     * language when nothing is pending. Older versions get the context unchanged. The preferences
     * are read here, before onCreate runs.
     */
    override fun attachBaseContext(newBase: Context) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {

            val langTemp = DGSharedPreferences.getPreferences(DGSharedPreferences.KEY_LANG_TEMP, "")
            val lang = DGSharedPreferences.getPreferences(DGSharedPreferences.KEY_LANG, "")
            super.attachBaseContext(if (!langTemp.isNullOrEmpty()) Utility.wrap(newBase, langTemp!!) else Utility.wrap(newBase, lang!!))
        } else {
            super.attachBaseContext(newBase)
        }
    }
}


/**
 * Holds the activity and, on every click, calls its downloadZip.
 */
private class StartClickListener(top: TopActivity) : View.OnClickListener {
    val top: TopActivity = top

    override fun onClick(view: View?) {
        top.downloadZip()
    }

}
