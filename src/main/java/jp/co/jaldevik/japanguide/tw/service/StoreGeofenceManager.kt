/*
 * Turns a location fix into geofences. It asks StoreLocal for nearby stores, builds one enter-only
 * circular fence per store keyed by storeCode, and submits all of them in one request whose
 * PendingIntent targets GeofenceBroadcastReceiver. Failures are only logged.
 */
package jp.co.jaldevik.japanguide.tw.service

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import android.util.Log
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import jp.co.jaldevik.japanguide.tw.Constant
import jp.co.jaldevik.japanguide.tw.GeoPushConfig
import jp.co.jaldevik.japanguide.tw.model.local.StoreLocal

/**
 * Registers a geofence around each of the nearest stores with geo data that have not been
 * notified today; entering one reaches GeofenceBroadcastReceiver.
 */
class StoreGeofenceManager(private val context: Context) {

    @SuppressLint("MissingPermission")
    fun registerStoreGeofence(location: Location) {
        val stores = StoreLocal.findNearestStore(location.latitude, location.longitude,
            GeoPushConfig.MAX_RADIUS_IN_KM, GeoPushConfig.MAX_GEOFENCE_POINTS)
        // GeofencingRequest.Builder refuses to build with no geofences, so an empty result returns
        // before any request is made.
        if (stores.isEmpty()) return
        // storeCode becomes the request id, so the transition handler can tell which store was
        // entered. latitude, longitude and geoRadius must be non-null or !! throws.
        val geofences = stores.map { store ->
            Geofence.Builder()
                .setRequestId(store.storeCode)
                .setCircularRegion(store.latitude!!, store.longitude!!, store.geoRadius!!.toFloat())
                .setExpirationDuration(Constant.GEOFENCE_EXPIRATION_IN_MILLISECONDS)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
                .build()
        }
        // INITIAL_TRIGGER_ENTER fires at once for a fence the device is already inside when it is
        // added.
        val request = GeofencingRequest.Builder()
            .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
            .addGeofences(geofences)
            .build()
        LocationServices.getGeofencingClient(context).addGeofences(request, geofencePendingIntent())
            .addOnFailureListener { Log.e(TAG, GeofenceErrorMessages.getErrorString(context, it)) }
    }

    private fun geofencePendingIntent(): PendingIntent {
        val intent = Intent(context, GeofenceBroadcastReceiver::class.java)
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls. It is
        // mutable because location services add the transition data to it.
        return PendingIntent.getBroadcast(context, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
    }

    companion object {
        private const val TAG = "StoreGeofenceManager"
    }
}
