// Stand-in for com.google.firebase.messaging.FirebaseMessagingService (firebase-messaging): the push
// server cannot be reached here. A plain Service: an intent with a "token" extra is a new token,
// any other intent is a message made of its extras.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.IBinder

open class FirebaseMessagingService : Service() {

    open fun onNewToken(token: String) {
    }

    open fun onMessageReceived(remoteMessage: RemoteMessage) {
    }

    /**
     * The callbacks run here on the main thread; the SDK calls them on a background thread.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val token = intent?.getStringExtra("token")
        if (token != null) {
            onNewToken(token)
        } else if (intent != null) {
            onMessageReceived(RemoteMessage(intent.extras ?: Bundle()))
        }
        stopSelf(startId)
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
