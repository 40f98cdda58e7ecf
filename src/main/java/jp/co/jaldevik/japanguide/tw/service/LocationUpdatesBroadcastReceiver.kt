package jp.co.jaldevik.japanguide.tw.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.google.android.gms.location.LocationResult

/**
 * BroadcastReceiver xử lý cập nhật vị trí từ [FusedLocationProviderApi].
 * Kết quả mới nhất được đính kèm trong Intent và có thể lấy ra bằng cách gọi
 * [LocationResult.extractResult]
 */
class LocationUpdatesBroadcastReceiver : BroadcastReceiver() {

    /**
     * Intents with another action, or without a location result, are ignored. Only the first
     * location in a batch is used to register store geofences.
     */
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent != null) {
            val action = intent.action
            if (ACTION_PROCESS_UPDATES == action) {
                val result = LocationResult.extractResult(intent)
                if (result != null) {
                    val locations = result.locations
                    if (locations.size > 0) {
                        val location = locations.first()
                        Log.i("LocationReceiver", "onReceive: $location")
                        val manager = StoreGeofenceManager(context)
                        manager.registerStoreGeofence(location)
                    }
                }
            }
        }
    }

    companion object {
        private const val TAG = "LUBroadcastReceiver"

        /**
         * Must match the action set on the PendingIntent that requests location updates, or every
         * broadcast is ignored.
         */
        internal var ACTION_PROCESS_UPDATES = "jp.co.jaldevik.japanguide.tw.service.locationupdatespendingintent.ACTION_PROCESS_UPDATES"
    }
}
