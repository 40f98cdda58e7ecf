/*
 * Updates the local store data after the user confirms: it asks a remote API for changed
 * positions, writes each store into Realm as a full row and as a shortage row, and downloads or
 * deletes that store's images. A shared counter tracks outstanding image work. countImage calls
 * updateCount(1) for each image name before the store loop, and each finished download or
 * deleted-store image calls updateCount(-1). Whichever step reads a count of 0 reloads the store
 * list, saves the run's date as the last update unless a download failed, and reports the result
 * once by closing the progress dialog. mFailed is written by the background downloads and read on
 * the main thread.
 */
package jp.co.jaldevik.japanguide.tw.ui.tabTop

import android.app.ProgressDialog
import android.content.Context
import android.os.AsyncTask
import io.realm.Realm
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.URL
import javax.net.ssl.SSLException
import jp.co.jaldevik.japanguide.tw.BasePresenter
import jp.co.jaldevik.japanguide.tw.MotenaishiDGApplication
import jp.co.jaldevik.japanguide.tw.R
import jp.co.jaldevik.japanguide.tw.model.local.StoreModel
import jp.co.jaldevik.japanguide.tw.model.local.StoreShotageModel
import jp.co.jaldevik.japanguide.tw.model.remote.updateData.PositionApi
import jp.co.jaldevik.japanguide.tw.model.remote.updateData.PositionRequest
import jp.co.jaldevik.japanguide.tw.model.remote.updateData.PositionResponse
import jp.co.jaldevik.japanguide.tw.ui.tracking.FirebaseAnalyticsHelper
import jp.co.jaldevik.japanguide.tw.utility.DGSharedPreferences
import jp.co.jaldevik.japanguide.tw.utility.Utility
import jp.co.dalrilor.taskis.data.local.BaseLocal
import org.jetbrains.anko.alert
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Binds itself to the view on construction, and all its UI calls use the given context.
 */
class TopPresenter(private val context: Context, private val mView: TopContract.View) : BasePresenter(), TopContract.Presenter {

    /**
     * Holds the outstanding image work of the current run. Both update entry points reset it to 0
     * before requesting, so a count left over from an earlier run cannot keep the finishing check
     * from reading 0.
     */
    var mCounter: Counter = Counter()

    /**
     * One dialog is reused across runs. It starts with the checking message and is switched to the
     * downloading message once positions arrive. Whether it is still showing decides if a result
     * gets reported.
     */
    var mDialog: ProgressDialog = ProgressDialog(context)

    /**
     * The date of the run's update, saved as the last-update date only when the counter reaches
     * zero with no failed download, so failed images are asked for again by the next update.
     */
    var mUpdateDate: String? = null
    /**
     * Set to true from a download's background thread when any exception occurs. It is reset to
     * false in updateData before the store loop, so only failures of the current run count.
     */
    var mFailed = false

    init {
        mView.setPresenter(this)
        // Initial message only; updateData's callers replace it with the download message before
        // writing stores.
        mDialog.setMessage(context.getString(R.string.text_check_update_data))
        mDialog.isIndeterminate = true
    }

    /**
     * Shows a confirmation alert with the formatted last-update date and only requests data if the
     * user taps yes. The request itself is asynchronous, so its outcome reaches the user through
     * the dialog and view callbacks rather than through the value returned here.
     */
    override fun checkUpdateData(): Boolean {
        var hasUpdate = false
        val langCode = DGSharedPreferences.getPreferences(DGSharedPreferences.KEY_LANG, "")
        val lastUpdate = DGSharedPreferences.getPreferences(DGSharedPreferences.KEY_LAST_UPDATE, "")

        val request = PositionRequest()
        // Both preference reads are asserted non-null, so a null language or last-update value
        // throws here before any network check.
        request.lang = Utility.convertLanguageCode(langCode!!)
        request.last_update = lastUpdate!!

        if (Utility.isNetworkAvailable(context)) {
            // A second read of the same last-update key, used only to build the alert text.
            val data = DGSharedPreferences.getPreferences(DGSharedPreferences.KEY_LAST_UPDATE, "")
            if (data != null) {
                var lastUpdateDate = Utility.getFormatDate(data)
                val message = context.getString(R.string.text_alert_update, lastUpdateDate)
                val dialog = context.alert(message, context.getString(R.string.text_alert_update_title)) {
                    positiveButton(context.getString(R.string.text_yes)) {
                        // Resetting before the request starts means countImage's increments for
                        // this run begin from 0.
                        mCounter.count = 0
                        mDialog.show()
                        FirebaseAnalyticsHelper.logEvent(context, FirebaseAnalyticsHelper.CATEGORY_UPDATE, "manual update_yes")

                        val api = PositionApi(request)
                        api.requestAsync(object : Callback<PositionResponse> {
                            override fun onFailure(call: Call<PositionResponse>, t: Throwable) {
                                mDialog.dismiss()

                                // A Throwable without a message shows the text "null", because the
                                // nullable message is turned into a string.
                                val errorMsg = t.message.toString()
                                context.alert(errorMsg, context.getString(R.string.text_error)) {
                                    positiveButton(context.getString(R.string.confirm)) {}
                                }.show()
                            }
                            override fun onResponse(call: Call<PositionResponse>, response: Response<PositionResponse>) {
                                if (response.isSuccessful) {
                                    if (response.body() != null && response.body()!!.result_status == 1) {
                                        // Only result_status 1 counts as success; anything else
                                        // closes the dialog with an error. A null positions list
                                        // makes the trailing !! throw.
                                        if (!response.body()?.positions?.isEmpty()!!) {
                                            //update data
                                            hasUpdate = true

                                            // Retrofit delivers callbacks on the Android main
                                            // thread, so updateData and the downloads'
                                            // onPostExecute never run at the same time.
                                            mDialog.setMessage(context.getString(R.string.text_download_update_data))
                                            updateData(response.body()!!)

                                        } else {
                                            hasUpdate = false
                                            mDialog.dismiss()

                                            // No changed positions means nothing is written and
                                            // the saved last-update date is left unchanged.
                                            mView.checkNoNewUpdate()
                                        }
                                    } else {
                                        mDialog.dismiss()
                                        // A non-1 result_status and an unsuccessful HTTP response
                                        // both end with the same failure alert.
                                        showUpdateFail()
                                    }
                                } else {
                                    mDialog.dismiss()
                                    showUpdateFail()
                                }
                            }
                        })
                    }

                    negativeButton(context.getString(R.string.text_no)) {
                        FirebaseAnalyticsHelper.logEvent(context, FirebaseAnalyticsHelper.CATEGORY_UPDATE, "manual update_no")
                    }
                }

                dialog.show()

                // Records when the prompt was shown whatever the user answers, because the time is
                // saved right after show() returns and not in a button handler.
                val lastShowDialog = System.currentTimeMillis()
                DGSharedPreferences.setPreferences(DGSharedPreferences.KEY_LAST_SHOW_UPDATE, lastShowDialog)
            }

        } else {
            // Without a network no prompt is shown and no request is made.
            val message = context.getString(R.string.no_internet_connection)
            context.alert(message) {
                positiveButton(context.getString(R.string.ok)) {}
            }.show()
        }

        return hasUpdate
    }

    /**
     * Follows the same request and response path as checkUpdateData. It has no network check and
     * records no last-show time, and it uses its own prompt text and analytics labels.
     */
    override fun autoUpdateData() {
        val langCode = DGSharedPreferences.getPreferences(DGSharedPreferences.KEY_LANG, "")
        val lastUpdate = DGSharedPreferences.getPreferences(DGSharedPreferences.KEY_LAST_UPDATE, "")

        val request = PositionRequest()
        request.lang = Utility.convertLanguageCode(langCode!!)
        request.last_update = lastUpdate!!

        val dialog = context.alert(context.getString(R.string.dialog_auto_update_inform_content), context.getString(R.string.dialog_auto_update_inform_title)) {
            positiveButton(context.getString(R.string.text_yes)) {
                FirebaseAnalyticsHelper.logEvent(context, FirebaseAnalyticsHelper.CATEGORY_UPDATE, "confirm latest_yes")
                // Same reset as in the manual path, so the counter for this run starts at 0.
                mCounter.count = 0
                mDialog.show()

                val api = PositionApi(request)
                api.requestAsync(object : Callback<PositionResponse> {
                    override fun onFailure(call: Call<PositionResponse>, t: Throwable) {
                        mDialog.dismiss()

                        val errorMsg = t.message.toString()
                        context.alert(errorMsg, context.getString(R.string.text_error)) {
                            positiveButton(context.getString(R.string.confirm)) {}
                        }.show()
                    }
                    override fun onResponse(call: Call<PositionResponse>, response: Response<PositionResponse>) {
                        if (response.isSuccessful) {
                            if (response.body() != null && response.body()!!.result_status == 1) {
                                // A null positions list makes the !! throw, as in the manual path.
                                if (!response.body()?.positions?.isEmpty()!!) {
                                    //update data
                                    mDialog.setMessage(context.getString(R.string.text_download_update_data))
                                    updateData(response.body()!!)
                                } else {
                                    mDialog.dismiss()

                                    mView.checkNoNewUpdate()
                                }
                            } else {
                                mDialog.dismiss()
                                showUpdateFail()
                            }
                        } else {
                            mDialog.dismiss()
                            showUpdateFail()
                        }
                    }
                })
            }

            negativeButton(context.getString(R.string.text_no)) {
                FirebaseAnalyticsHelper.logEvent(context, FirebaseAnalyticsHelper.CATEGORY_UPDATE, "confirm latest_no")
            }
        }

        dialog.show()
    }

    /**
     * Writes every changed store and starts or removes its image files. Because this runs on the
     * main thread and onPostExecute can only run after it returns, the count checked after the
     * loop reads 0 only when no download was started.
     */
    fun updateData(body: PositionResponse) {
        if (body.positions != null) {
            if (!body.positions!!.isEmpty()) {
                val cdsPath = DGSharedPreferences.getPreferences(DGSharedPreferences.KEY_CDS_PATH, "")
                val langCode = DGSharedPreferences.getPreferences(DGSharedPreferences.KEY_LANG, "")
                // Every store in this run uses the same CDS path and language segment.
                val country = Utility.convertLanguageCode(langCode!!)

                // Counting every image of every position before any deletion subtracts prevents an
                // early store from driving the count to 0 while later stores still have images.
                // Example: a deleted store with 1 image followed by a new store with 2 images
                // gives 3, then 2 after the deletion, then 0 after both downloads.
                body.positions!!.forEach {
                    countImage(it)
                }
                // Kept in a field because the run can finish later in onPostExecute, after this
                // method has returned.
                mUpdateDate = body.date
                mFailed = false

                body.positions!!.forEach {
                    //Update data for store tables
                    val storeRealm = Realm.getDefaultInstance()
                    // The Realm is closed right after the query because the result is only tested
                    // for null.
                    val store = storeRealm.where(StoreModel::class.java).equalTo("storeCode", it.storeCode).findFirst()
                    storeRealm.close()
                    if (store == null) {
                        //Add new store
                        val insertRealm = Realm.getDefaultInstance()
                        insertRealm.beginTransaction()
                        // copyToRealmOrUpdate inserts the row or overwrites the one with the same
                        // primary key.
                        insertRealm.copyToRealmOrUpdate(it)
                        insertRealm.commitTransaction()
                        insertRealm.close()

                        // The shortage row is what setValidStore later loads, so it must be
                        // written for every new store.
                        val storeShortage = copyMainValue(it)
                        val shortageRealm = Realm.getDefaultInstance()
                        shortageRealm.beginTransaction()
                        shortageRealm.copyToRealmOrUpdate(storeShortage)
                        shortageRealm.commitTransaction()
                        shortageRealm.close()

                        // A new store's images are downloaded whatever its deleteFlg is.
                        downloadImageData(cdsPath, country, it)

                    } else {
                        //Update
                        BaseLocal.updateStoreByStoreCode(it)

                        //Update data for mini store tables
                        val miniStoreShortage = copyMainValue(it)
                        // Both the full row and the shortage row of an existing store are updated
                        // by storeCode through BaseLocal.
                        BaseLocal.updateMiniStoreByStoreCode(miniStoreShortage)

                        // deleteFlg 0 fetches the images again and 1 removes the files. In both
                        // cases each image name is counted down once.
                        if (it.deleteFlg == 0) {
                            downloadImageData(cdsPath, country, it)
                        } else if (it.deleteFlg == 1) {
                            deleteImageData(it)
                        }
                    }
                }

                // Reached with 0 only if no download task was started in this run, for example
                // when there are only deleted stores or no image names at all. Otherwise the last
                // onPostExecute finishes the run.
                if (mCounter.count == 0) {
                    setValidStore()
                    //Save last update date
                    if (!mFailed) mUpdateDate?.let { DGSharedPreferences.setPreferences(DGSharedPreferences.KEY_LAST_UPDATE, it) }
                    // The result is reported only while the dialog is still up, so a later zero
                    // does not report it again.
                    if (mDialog.isShowing) {
                        // The dialog is dismissed before the result is shown, so the failure or
                        // success view appears on its own.
                        mDialog.dismiss()
                        if (mFailed) showUpdateFail() else mView.checkUpdateSuccess()
                    }
                }
            }
        }
    }

    /**
     * Checks the same eleven image fields that downloadImageData and deleteImageData handle, so
     * each name counted here is counted down exactly once. Example: a position with only image1
     * and imageBarcode set adds 2.
     */
    fun countImage(mPosition: StoreModel) {
        if (!mPosition.image1.isNullOrEmpty()) {
            mCounter.updateCount(1)
        }
        if (!mPosition.image2.isNullOrEmpty()) {
            mCounter.updateCount(1)
        }
        if (!mPosition.image3.isNullOrEmpty()) {
            mCounter.updateCount(1)
        }
        if (!mPosition.image4.isNullOrEmpty()) {
            mCounter.updateCount(1)
        }
        if (!mPosition.image5.isNullOrEmpty()) {
            mCounter.updateCount(1)
        }
        if (!mPosition.image6.isNullOrEmpty()) {
            mCounter.updateCount(1)
        }
        if (!mPosition.image7.isNullOrEmpty()) {
            mCounter.updateCount(1)
        }
        if (!mPosition.image8.isNullOrEmpty()) {
            mCounter.updateCount(1)
        }
        if (!mPosition.image9.isNullOrEmpty()) {
            mCounter.updateCount(1)
        }
        if (!mPosition.image10.isNullOrEmpty()) {
            mCounter.updateCount(1)
        }
        if (!mPosition.imageBarcode.isNullOrEmpty()) {
            mCounter.updateCount(1)
        }

    }

    /**
     * Starts one AsyncTask per non-empty image name. Each task builds its URL as cdsPath +
     * language + folder + name and saves the file under APP_DIR in the same folder. Example:
     * cdsPath "C/", language "L", storeType "N" and image1 "a.jpg" give "C/L/image/nav/a.jpg" and
     * APP_DIR + "/" + "/image/nav/a.jpg". java.io.File collapses the doubled separator.
     */
    fun downloadImageData(mCdsPath: String?, mLangCode: String, mPosition: StoreModel) {
        //Download data
        if (mCdsPath == null) {
            // A null CDS path returns before any task is started, so none of this store's counted
            // images is counted down here.
            return
        }

        var path = ""
        // Only storeType "N" selects the nav folder; any other value, including null, uses the web
        // folder. Barcodes always use the barcode folder.
        if (mPosition.storeType == "N") {
            path = "/image/nav/"
        } else {
            path = "/image/web/"
        }

        var fileUrl = ""
        var saveLocation = ""

        if (!mPosition.image1.isNullOrEmpty()) {
            fileUrl = mCdsPath + mLangCode + path + mPosition.image1
            saveLocation = MotenaishiDGApplication.APP_DIR + File.separator + path + mPosition.image1
            val task = DownloadImageFile(saveLocation)
            // AsyncTask.execute runs tasks one after another on the shared serial executor, so a
            // run's images download in order.
            task.execute(fileUrl)
        }

        if (!mPosition.image2.isNullOrEmpty()) {
            fileUrl = mCdsPath + mLangCode + path + mPosition.image2
            saveLocation = MotenaishiDGApplication.APP_DIR + File.separator + path +mPosition.image2
            val task = DownloadImageFile(saveLocation)
            task.execute(fileUrl)
        }

        if (!mPosition.image3.isNullOrEmpty()) {
            fileUrl = mCdsPath + mLangCode + path + mPosition.image3
            saveLocation = MotenaishiDGApplication.APP_DIR + File.separator + path + mPosition.image3
            val task = DownloadImageFile(saveLocation)
            task.execute(fileUrl)
        }

        if (!mPosition.image4.isNullOrEmpty()) {
            fileUrl = mCdsPath + mLangCode + path + mPosition.image4
            saveLocation = MotenaishiDGApplication.APP_DIR + File.separator + path + mPosition.image4
            val task = DownloadImageFile(saveLocation)
            task.execute(fileUrl)
        }

        if (!mPosition.image5.isNullOrEmpty()) {
            fileUrl = mCdsPath + mLangCode + path + mPosition.image5
            saveLocation = MotenaishiDGApplication.APP_DIR + File.separator + path + mPosition.image5
            val task = DownloadImageFile(saveLocation)
            task.execute(fileUrl)
        }

        if (!mPosition.image6.isNullOrEmpty()) {
            fileUrl = mCdsPath + mLangCode + path + mPosition.image6
            saveLocation = MotenaishiDGApplication.APP_DIR + File.separator + path + mPosition.image6
            val task = DownloadImageFile(saveLocation)
            task.execute(fileUrl)
        }

        if (!mPosition.image7.isNullOrEmpty()) {
            fileUrl = mCdsPath + mLangCode + path + mPosition.image7
            saveLocation = MotenaishiDGApplication.APP_DIR + File.separator + path + mPosition.image7
            val task = DownloadImageFile(saveLocation)
            task.execute(fileUrl)
        }

        if (!mPosition.image8.isNullOrEmpty()) {
            fileUrl = mCdsPath + mLangCode + path + mPosition.image8
            saveLocation = MotenaishiDGApplication.APP_DIR + File.separator + path + mPosition.image8
            val task = DownloadImageFile(saveLocation)
            task.execute(fileUrl)
        }

        if (!mPosition.image9.isNullOrEmpty()) {
            fileUrl = mCdsPath + mLangCode + path + mPosition.image9
            saveLocation = MotenaishiDGApplication.APP_DIR + File.separator + path + mPosition.image9
            val task = DownloadImageFile(saveLocation)
            task.execute(fileUrl)
        }

        if (!mPosition.image10.isNullOrEmpty()) {
            fileUrl = mCdsPath + mLangCode + path + mPosition.image10
            saveLocation = MotenaishiDGApplication.APP_DIR + File.separator + path + mPosition.image10
            val task = DownloadImageFile(saveLocation)
            task.execute(fileUrl)
        }
        if (!mPosition.imageBarcode.isNullOrEmpty()) {
            // The barcode path skips the storeType folder in both the URL and the save location,
            // and the delete code builds the same location.
            fileUrl = mCdsPath + mLangCode + "/image/barcode/" + mPosition.imageBarcode
            saveLocation = MotenaishiDGApplication.APP_DIR + File.separator + "/image/barcode/" + mPosition.imageBarcode
            val task = DownloadImageFile(saveLocation)
            task.execute(fileUrl)
        }
        return
    }

    /**
     * canonicalPath resolves ".." segments and symbolic links before the prefix test. Example: a
     * name of "../x.jpg" under "/image/nav/" still resolves inside APP_DIR, while one climbing
     * above APP_DIR returns false. Appending the separator rejects APP_DIR itself and sibling
     * folders whose names start with APP_DIR's name. An IOException while resolving also returns
     * false.
     */
    private fun isInsideAppDir(location: String): Boolean {
        return try {
            val base = File(MotenaishiDGApplication.APP_DIR).canonicalPath
            val target = File(location).canonicalPath
            target.startsWith(base + File.separator)
        } catch (e: IOException) {
            false
        }
    }

    /**
     * Removes the files of a store marked deleted, using the same locations that downloadImageData
     * writes to. Each non-empty name is counted down whether or not the file lay inside APP_DIR or
     * existed, which keeps the counter in step with countImage.
     */
    fun deleteImageData(mPosition: StoreModel) {
        var path = ""
        if (mPosition.storeType == "N") {
            path = "/image/nav/"
        } else {
            path = "/image/web/"
        }

        var saveLocation = ""

        if (!mPosition.image1.isNullOrEmpty()) {
            saveLocation = MotenaishiDGApplication.APP_DIR + File.separator + path +mPosition.image1
            val fileDel = File(saveLocation)
            if (isInsideAppDir(saveLocation)) {
                fileDel.delete()
            }
            // File.delete returns false rather than throwing for a missing file, so a name that
            // was never downloaded still only reaches this line.
            mCounter.updateCount(-1)
        }

        if (!mPosition.image2.isNullOrEmpty()) {
            saveLocation = MotenaishiDGApplication.APP_DIR + File.separator + path + mPosition.image2
            val fileDel = File(saveLocation)
            if (isInsideAppDir(saveLocation)) {
                fileDel.delete()
            }
            mCounter.updateCount(-1)
        }

        if (!mPosition.image3.isNullOrEmpty()) {
            saveLocation = MotenaishiDGApplication.APP_DIR + File.separator + path + mPosition.image3
            val fileDel = File(saveLocation)
            if (isInsideAppDir(saveLocation)) {
                fileDel.delete()
            }
            mCounter.updateCount(-1)
        }

        if (!mPosition.image4.isNullOrEmpty()) {
            saveLocation = MotenaishiDGApplication.APP_DIR + File.separator + path + mPosition.image4
            val fileDel = File(saveLocation)
            if (isInsideAppDir(saveLocation)) {
                fileDel.delete()
            }
            mCounter.updateCount(-1)
        }

        if (!mPosition.image5.isNullOrEmpty()) {
            saveLocation = MotenaishiDGApplication.APP_DIR + File.separator + path + mPosition.image5
            val fileDel = File(saveLocation)
            if (isInsideAppDir(saveLocation)) {
                fileDel.delete()
            }
            mCounter.updateCount(-1)
        }

        if (!mPosition.image6.isNullOrEmpty()) {
            saveLocation = MotenaishiDGApplication.APP_DIR + File.separator + path + mPosition.image6
            val fileDel = File(saveLocation)
            if (isInsideAppDir(saveLocation)) {
                fileDel.delete()
            }
            mCounter.updateCount(-1)
        }

        if (!mPosition.image7.isNullOrEmpty()) {
            saveLocation = MotenaishiDGApplication.APP_DIR + File.separator + path + mPosition.image7
            val fileDel = File(saveLocation)
            if (isInsideAppDir(saveLocation)) {
                fileDel.delete()
            }
            mCounter.updateCount(-1)
        }

        if (!mPosition.image8.isNullOrEmpty()) {
            saveLocation = MotenaishiDGApplication.APP_DIR + File.separator + path + mPosition.image8
            val fileDel = File(saveLocation)
            if (isInsideAppDir(saveLocation)) {
                fileDel.delete()
            }
            mCounter.updateCount(-1)
        }

        if (!mPosition.image9.isNullOrEmpty()) {
            saveLocation = MotenaishiDGApplication.APP_DIR + File.separator + path + mPosition.image9
            val fileDel = File(saveLocation)
            if (isInsideAppDir(saveLocation)) {
                fileDel.delete()
            }
            mCounter.updateCount(-1)
        }

        if (!mPosition.image10.isNullOrEmpty()) {
            saveLocation = MotenaishiDGApplication.APP_DIR + File.separator + path + mPosition.image10
            val fileDel = File(saveLocation)
            if (isInsideAppDir(saveLocation)) {
                fileDel.delete()
            }
            mCounter.updateCount(-1)
        }

        if (!mPosition.imageBarcode.isNullOrEmpty()) {
            saveLocation = MotenaishiDGApplication.APP_DIR + File.separator + "/image/barcode/" + mPosition.imageBarcode
            val fileDel = File(saveLocation)
            if (isInsideAppDir(saveLocation)) {
                fileDel.delete()
            }
            mCounter.updateCount(-1)
        }

        // Can read 0 in the middle of updateData's loop when the remaining stores have no images.
        // updateData's own check after the loop then runs setValidStore and the date save again,
        // and the isShowing guard keeps the result from being reported twice.
        if (mCounter.count == 0) {
            setValidStore()
            if (!mFailed) mUpdateDate?.let { DGSharedPreferences.setPreferences(DGSharedPreferences.KEY_LAST_UPDATE, it) }

            if (mDialog.isShowing) {
                mDialog.dismiss()
                if (mFailed) showUpdateFail() else mView.checkUpdateSuccess()
            }
        }

        return
    }

    /**
     * An inner class, so each task reads and writes the presenter's counter, mFailed and dialog.
     * Its only argument is the download URL.
     */
    inner class DownloadImageFile(var saveLocation: String) : AsyncTask<String, String, String>() {

        override fun onPreExecute() {
            super.onPreExecute()

        }

        /**
         * Returns the URL both on success and on failure, and onPostExecute ignores that value.
         */
        override fun doInBackground(vararg f_url: String): String? {
            var totalLength: Long = 0
            var output: FileOutputStream? = null
            var input: BufferedInputStream? = null

            // A location outside APP_DIR is skipped without a download and without setting
            // mFailed, but onPostExecute still counts it down.
            if (!isInsideAppDir(saveLocation)) {
                return f_url[0]
            }

            try {
                val url = URL(f_url[0])
                val connection = url.openConnection()
                var f = File(saveLocation)

                // The connect timeout and read timeout are each 20 seconds; exceeding one raises
                // SocketTimeoutException, which is caught below.
                connection.connectTimeout = 20000
                connection.readTimeout = 20000

                // The content length is read once to turn the running byte total into a
                // percentage.
                connection.connect()
                // this will be useful so that you can show a tipical 0-100%
                // progress bar
                val lenghtOfFile = connection.contentLength

                // download the file
                input = BufferedInputStream(connection.getInputStream(),
                        8192)

                // Creates APP_DIR first and then the file's own folder, so the FileOutputStream
                // below has a parent to write into.
                var dir = File(MotenaishiDGApplication.APP_DIR)
                if (!dir.exists()) {
                    // mkdirs also creates the missing parent levels, such as APP_DIR/image.
                    dir.mkdirs()
                }
                if (!f.parentFile.exists()) {
                    f.parentFile.mkdirs()
                }

                // FileOutputStream truncates an existing file, so downloading again replaces the
                // earlier image.
                output = FileOutputStream(saveLocation)

                // Reads 1 KB at a time from a stream buffered in 8 KB blocks.
                val data = ByteArray(1024)

                var count = input.read(data)

                while (count != -1) {
                    // The published percentage goes to onProgressUpdate, which does nothing with
                    // it.
                    totalLength += count
                    // publishing the progress....
                    // After this onProgressUpdate will be called
                    publishProgress("" + (totalLength * 100 / lenghtOfFile).toInt())

                    // writing data to file
                    output.write(data, 0, count)

                    count = input.read(data)
                }

                // flushing output
                output.flush()

                // closing streams
                output.close()
                // The streams are closed here on success and in each catch on failure; the
                // null-safe calls cover streams that were never opened.
                input.close()

            } catch (e: SocketTimeoutException) {
                // Any failure marks the run failed, closes the streams and falls through to return
                // the URL. A partly written file can remain on disk.
                mFailed = true
                // Only timeouts and SSL failures are not printed; IOException and any other
                // Exception also print their stack trace.
                output?.close()
                input?.close()
            } catch (e: SSLException) {
                mFailed = true
                output?.close()
                input?.close()
            } catch (e: IOException) {
                mFailed = true
                output?.close()
                input?.close()
                e.printStackTrace()
            } catch (e: Exception) {
                mFailed = true
                output?.close()
                input?.close()
                e.printStackTrace()
            }

            // Reached both after a success and after any caught failure.
            return f_url[0]
        }

        override fun onProgressUpdate(vararg progress: String) {
        }

        /**
         * Runs on the main thread once per task, so counting down and the finishing check never
         * overlap with updateData or with each other. The task that brings the count to 0 finishes
         * the run.
         */
        override fun onPostExecute(file_url: String) {
            // Counts down whether the download succeeded, failed or was skipped, so a failure
            // still lets the run end with the failure alert.
            mCounter.updateCount(-1)

            if (mCounter.count == 0) {
                setValidStore()
                // A failed download keeps the old last-update date, so the next request asks for
                // the same changes again.
                if (!mFailed) mUpdateDate?.let { DGSharedPreferences.setPreferences(DGSharedPreferences.KEY_LAST_UPDATE, it) }

                if (mDialog.isShowing) {
                    mDialog.dismiss()
                    if (mFailed) showUpdateFail() else mView.checkUpdateSuccess()
                }
            }

            return
        }

        /**
         * A cancelled task gets onCancelled instead of onPostExecute, so it would not count down.
         */
        override fun onCancelled() {
            super.onCancelled()
        }
    }

    /**
     * Copies the fields needed for the shortage table in the order of StoreShotageModel's
     * constructor. Of the images only image1 is carried over. Adding or reordering constructor
     * parameters requires changing this call to match.
     */
    fun copyMainValue(data: StoreModel): StoreShotageModel {
        return StoreShotageModel(
                data.storeId,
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
                data.notificationDate,
                data.geoRadius,
                data.geoMessage,
                data.geoType,
                data.geoTitle
        )
    }



    /**
     * The presenter lifecycle calls have no work here.
     */
    override fun start() {
    }

    override fun stop() {
    }

    /**
     * Loads the shortage stores from Realm and hands them to the application, so the in-memory
     * list reflects what this run wrote. It is called each time the counter is read as 0.
     */
    override fun setValidStore() {
        //Reload data from DB
        val list = BaseLocal.loadListShortageStore()

        MotenaishiDGApplication.instance.setStores(list)
    }

    /**
     * Shown when the update request or an image download fails. The last-update date stays, so the
     * next update asks for the same changes again.
     */
    private fun showUpdateFail() {
        context.alert(context.getString(R.string.downloading_fail), context.getString(R.string.text_error)) {
            positiveButton(context.getString(R.string.confirm)) {}
        }.show()
    }

}
