/*
 * Forwards each geofence broadcast, intent unchanged, to the job service, so the handling happens
 * there and not inside onReceive.
 */
package jp.co.jaldevik.japanguide.tw.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives the geofence transitions registered by StoreGeofenceManager and hands them to
 * GeofenceTransitionsJobIntentService.
 */
class GeofenceBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        GeofenceTransitionsJobIntentService.enqueueWork(context, intent)
    }
}
