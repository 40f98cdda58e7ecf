/*
 * Handles Firebase Cloud Messaging callbacks. A refreshed token goes to AppsFlyer for uninstall
 * tracking, and an incoming data message becomes a local notification through NotificationHelper.
 */
package jp.co.jaldevik.japanguide.tw.service

import com.appsflyer.AppsFlyerLib
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import jp.co.jaldevik.japanguide.tw.MotenaishiDGApplication
import jp.co.jaldevik.japanguide.tw.utility.NotificationHelper

class DGMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        super.onNewToken(token)

        //アンインストール計測用にFirebase TokenをAppsFlyerに送信
        AppsFlyerLib.getInstance()
            .updateServerUninstallToken(MotenaishiDGApplication.instance.applicationContext, token)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val data = remoteMessage.data
        if (data != null) {
            // タイトルと本文を取得
            val title = data["title"]
            val body = data["body"]
            // A message without both a non-empty title and a non-empty body is dropped, and no
            // notification is shown for it.
            if (!title.isNullOrEmpty() && !body.isNullOrEmpty()) {

                //PushNotification発行
                NotificationHelper(this).createNotification(title, body)
            }
        }
    }
}
