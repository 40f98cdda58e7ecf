// Stand-in for play-services-location (GeofencingEvent): the geofencing service lives in Google Play
// services (a device service); the stand-in GeofencingClient puts these fields in the intent it sends.
package com.google.android.gms.location

import android.content.Intent
import android.os.Bundle

/** A transition (or an error) as sent to a geofence's PendingIntent. */
class GeofencingEvent private constructor(
    val errorCode: Int,
    val geofenceTransition: Int,
    val triggeringGeofences: List<Geofence>
) {
    /**
     * Decoding an error intent finds no geofence list, so triggeringGeofences comes out empty,
     * where the library returns null for it when hasError() is true.
     */
    fun hasError(): Boolean = errorCode != NO_ERROR

    companion object {
        private const val NO_ERROR = -1
        private const val EXTRA_ERROR = "com.google.android.gms.location.EXTRA_GEOFENCE_ERROR"
        private const val EXTRA_TRANSITION = "com.google.android.gms.location.EXTRA_GEOFENCE_TRANSITION"
        private const val EXTRA_GEOFENCES = "com.google.android.gms.location.EXTRA_GEOFENCES"

        /** An intent without these extras gives no error, transition -1 and no geofences. */
        @JvmStatic
        fun fromIntent(intent: Intent): GeofencingEvent {
            val bundles = intent.getParcelableArrayListExtra<Bundle>(EXTRA_GEOFENCES) ?: arrayListOf()
            return GeofencingEvent(
                intent.getIntExtra(EXTRA_ERROR, NO_ERROR),
                intent.getIntExtra(EXTRA_TRANSITION, -1),
                bundles.map { Geofence.fromBundle(it) }
            )
        }

        internal fun transitionIntent(transition: Int, geofences: List<Geofence>): Intent =
            Intent()
                .putExtra(EXTRA_TRANSITION, transition)
                .putParcelableArrayListExtra(EXTRA_GEOFENCES, ArrayList(geofences.map { it.toBundle() }))

        internal fun errorIntent(errorCode: Int): Intent = Intent().putExtra(EXTRA_ERROR, errorCode)
    }
}
