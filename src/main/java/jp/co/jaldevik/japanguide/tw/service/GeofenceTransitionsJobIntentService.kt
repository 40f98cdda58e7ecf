/*
 * Handles each geofence event queued through enqueueWork on a background thread. On an ENTER
 * transition, every triggering geofence's request ID is looked up as a store code. For each store
 * that has a StoreShortageLocal record, the service stamps the notification date, posts a local
 * notification and logs an event through FirebaseAnalyticsHelper. Notification IDs are kept per
 * store ID in the default SharedPreferences, and a process-wide AtomicInteger supplies new ones.
 */
package jp.co.jaldevik.japanguide.tw.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Resources
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v4.app.JobIntentService
import android.support.v4.app.NotificationCompat
import android.text.TextUtils
import android.util.Log
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent
import java.util.ArrayList
import java.util.Calendar
import java.util.concurrent.atomic.AtomicInteger
import jp.co.jaldevik.japanguide.tw.Constant
import jp.co.jaldevik.japanguide.tw.MotenaishiDGApplication
import jp.co.jaldevik.japanguide.tw.R
import jp.co.jaldevik.japanguide.tw.model.local.StoreLocal
import jp.co.jaldevik.japanguide.tw.model.local.StoreShortageLocal
import jp.co.jaldevik.japanguide.tw.model.local.StoreShotageModel
import jp.co.jaldevik.japanguide.tw.ui.main.MainActivity
import jp.co.jaldevik.japanguide.tw.ui.storeDetail.StoreDetailActivity
import jp.co.jaldevik.japanguide.tw.ui.tracking.FirebaseAnalyticsHelper

/**
 * ジオフェンストランジションを処理するJob Intent Service
 */
class GeofenceTransitionsJobIntentService : JobIntentService() {

    /**
     * Created lazily on the first notification, together with the channel on API 26+, and then
     * reused by this service instance.
     */
    private var mNotificationManager: NotificationManager? = null

    /**
     * ここでジオフェンストランジションの処理を行います
     */
    override fun onHandleWork(intent: Intent) {
        val geofencingEvent = GeofencingEvent.fromIntent(intent)
        // A failed event is logged with its mapped error string and causes no date update or
        // notification.
        if (geofencingEvent.hasError()) {
            val errorMessage = GeofenceErrorMessages.getErrorString(this, geofencingEvent.errorCode)
            Log.e(TAG, errorMessage)
            return
        }

        // イベントタイプIDを取得します。
        val geofenceTransition = geofencingEvent.geofenceTransition

        // enter イベントチェック
        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
            // ジオフェンスIDを取得
            val triggeringGeoFenceList: List<Geofence> = geofencingEvent.triggeringGeofences
            // One timestamp is taken before the loop, so every store entered in this event gets
            // the same notification date.
            val currentDate =  Calendar.getInstance()
            val notificationDate = currentDate.getTime()
            for (geoFence in triggeringGeoFenceList) {
                val requestId: String = geoFence.requestId
                Log.d(TAG, "Enter store: $requestId")

                // The request ID is the key for both lookups. The shortage record decides whether
                // anything happens, and the application's store is optional.
                val storeShortage = StoreShortageLocal.findStoreByStoreCode(requestId)
                val store = MotenaishiDGApplication.instance.getStore(requestId)

                if (storeShortage != null) {
                    // The in-memory store, when present, gets the same date formatted with
                    // Constant.appSDF, matching the date passed to StoreLocal.
                    if (store != null) {
                        store.notificationDate = Constant.appSDF.format(notificationDate)
                    }
                    StoreLocal.setNotificationDate(storeShortage, notificationDate)
                    sendNotification(storeShortage)

                    // Google Analytics for Firebase
                    FirebaseAnalyticsHelper.logEvent(
                        MotenaishiDGApplication.instance.applicationContext,
                        "ローカルプッシュ通知",
                        "プッシュ数：${storeShortage.storeCode}"
                    )

                }
            }

        } else {
            // イベントが enter イベントでない場合は、エラーを通知ログ
            Log.e(TAG, "geofence_transition_invalid_type: $geofenceTransition")
        }
    }

    /**
     * 引数で指定されたトランジションのテキスト表現、およびジオフェンスIDのリストを返します。
     */
    private fun getGeofenceTransitionDetails(geofenceTransition: Int, triggeringGeofences: List<Geofence>): String {
        // Builds text such as "ENTER: A01, B02" from the transition name and the request IDs
        // joined by a comma and a space.
        val geofenceTransitionString = getTransitionString(geofenceTransition)
        val triggeringGeofencesIdsList = ArrayList<String>()
        for (geofence in triggeringGeofences) {
            triggeringGeofencesIdsList.add(geofence.requestId)
        }
        val triggeringGeofencesIdsString = TextUtils.join(", ", triggeringGeofencesIdsList)

        return "$geofenceTransitionString: $triggeringGeofencesIdsString"
    }

    /**
     * Plain Textに指定されたトランジションを取得します
     */
    private fun getTransitionString(transitionType: Int): String {
        // Only ENTER and EXIT have names, and any other value becomes UNKNOWN.
        return when (transitionType) {
            Geofence.GEOFENCE_TRANSITION_ENTER -> "ENTER"
            Geofence.GEOFENCE_TRANSITION_EXIT -> "EXIT"
            else -> "UNKNOWN"
        }
    }

    /**
     * 近くの店舗の通知を発行します
     */
    private fun sendNotification(item: StoreShotageModel) {
        val res: Resources = this.resources
        // Create the channel for API 26+ devices.
        if (mNotificationManager == null) {
            mNotificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val notificationChannel = NotificationChannel(CHANNEL_ID, "Store Local Push", NotificationManager.IMPORTANCE_DEFAULT)
                mNotificationManager?.createNotificationChannel(notificationChannel)
            }
        }
        // A store keeps the same ID, so a repeat visit to that store replaces its earlier
        // notification instead of adding another.
        val notificationId: Int = getNotificationId(item.storeId)
        val intentNotification = Intent(this, MainActivity::class.java)

        // These extras ride on the MainActivity intent. is_from_push marks the launch as coming
        // from a notification, and GEO_TYPE is added only when geoType is non-null.
        val bundle = Bundle()
        bundle.putString("STORE_CODE", item.storeCode)
        bundle.putString("STORE_ID", item.storeId)
        bundle.putString("SCREEN_NAME", StoreDetailActivity.SCREEN_TOP_DETAIL)
        bundle.putSerializable("DATA", StoreLocal.findStoreByStoreCode(item.storeCode))
        bundle.putInt("NOTICE_ID", notificationId)

        item.geoType?.let { bundle.putInt("GEO_TYPE", it) }
        bundle.putBoolean("is_from_push", true)
        intentNotification.putExtras(bundle)
        val stackBuilder = TaskStackBuilder.create(this)
        stackBuilder.addParentStack(MainActivity::class.java)
        // Adds the Intent to the top of the stack
        stackBuilder.addNextIntent(intentNotification)
        // The request code is the store's notification ID, so FLAG_UPDATE_CURRENT does not overwrite
        // the extras of another store's notification, from this process or an earlier one.
        val pendingIntentNotification = PendingIntent.getActivity(this, notificationId, intentNotification, PendingIntent.FLAG_UPDATE_CURRENT)

        // The title falls back to the store name plus " is nearby.", so a store named "Cafe" gives
        // "Cafe is nearby.".
        val title = if (item.geoTitle != null) item.geoTitle!! else item.name + " is nearby."
        val content = item.geoMessage
        // geoMessage is used unchanged for both the short text and the expanded big-text style.
        val notificationCompat = NotificationCompat.Builder(this, CHANNEL_ID)
        Log.d("SendNotification", "Content: $content")
        notificationCompat.setSmallIcon(R.drawable.ic_push)
                .setLargeIcon(BitmapFactory.decodeResource(res, R.mipmap.ic_launcher))
                .setContentTitle(title)
                .setContentText(content)
                .setStyle(NotificationCompat.BigTextStyle().bigText(content))
                .setContentIntent(pendingIntentNotification)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationCompat.setChannelId(CHANNEL_ID)
        }
        // Auto-cancel removes the notification once the user taps it.
        notificationCompat.setAutoCancel(true)
        mNotificationManager?.notify(notificationId, notificationCompat.build())
    }

    /**
     * Returns the notification ID saved for this store ID in the default preferences. The first
     * time, it allocates a new ID above every saved one and saves it; -1 marks a missing entry.
     */
    fun getNotificationId(storeId: String): Int {
        val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)

        var storeNotificationId: Int = preferences.getInt(storeId, -1)
        if (storeNotificationId == -1) {
            // The saved IDs are the only Int values in these preferences; an earlier process may
            // have saved IDs above this process's counter.
            val lastSavedId = preferences.all.values.filterIsInstance<Int>().maxOrNull() ?: 0
            // Example: in a fresh process the counter is 0, and with saved IDs 3 and 7 it moves to
            // 7 and this store gets 8. If the counter is already 9, it stays there and the store
            // gets 10.
            if (notificationIdCounter.get() < lastSavedId) notificationIdCounter.set(lastSavedId)
            storeNotificationId = notificationIdCounter.incrementAndGet()
            // Saving at once lets later events for this store reuse the ID. apply writes to disk
            // asynchronously, but the in-memory preferences hold the value immediately.
            setNotificationId(storeId, storeNotificationId)
        }

        return storeNotificationId
    }

    /**
     * The raw store ID is the key that getNotificationId reads, so a store ID must not match any
     * other key in the default preferences.
     */
    fun setNotificationId(storeId: String, notificationId: Int) {
        val options : SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)

        options.edit().putInt(storeId, notificationId).apply()
    }

    /**
     * TAG, CHANNEL_ID and JOB_ID are shared by all instances. JOB_ID identifies this service's
     * work to JobIntentService, and the same CHANNEL_ID is used for channel creation and for the
     * builder.
     */
    companion object {
        private var TAG = "GeofenceTransitionsIS"
        private var CHANNEL_ID = "channel_store_push"
        private var JOB_ID = 573
        /**
         * Allocates notification IDs. It starts at 0 in each process and is moved past the IDs
         * saved by earlier processes before it is used.
         */
        private val notificationIdCounter = AtomicInteger()

        /**
         * Entry point for queueing a geofencing intent, which onHandleWork later receives on
         * JobIntentService's background thread.
         */
        fun enqueueWork(context: Context, intent: Intent) {
            JobIntentService.enqueueWork(context, GeofenceTransitionsJobIntentService::class.java, JOB_ID, intent)
        }
    }
}
