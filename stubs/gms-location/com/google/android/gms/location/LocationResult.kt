// Stand-in for play-services-location (LocationResult): the fused location service lives in Google
// Play services (a device service); see FusedLocationProviderClient.
package com.google.android.gms.location

import android.content.Intent
import android.location.Location

/** One delivery of fixes, oldest first. It travels in an Intent's extras to a PendingIntent. */
class LocationResult private constructor(val locations: List<Location>) {
    /** The newest fix. */
    val lastLocation: Location?
        get() = locations.lastOrNull()

    internal fun putInto(intent: Intent) {
        intent.putParcelableArrayListExtra(EXTRA_RESULT, ArrayList(locations))
    }

    override fun toString(): String = "LocationResult$locations"

    companion object {
        private const val EXTRA_RESULT = "com.google.android.gms.location.EXTRA_LOCATION_RESULT"

        @JvmStatic
        fun create(locations: List<Location>): LocationResult = LocationResult(ArrayList(locations))

        @JvmStatic
        fun hasResult(intent: Intent?): Boolean = intent?.hasExtra(EXTRA_RESULT) == true

        @JvmStatic
        fun extractResult(intent: Intent?): LocationResult? {
            if (!hasResult(intent)) return null
            val locations = intent!!.getParcelableArrayListExtra<Location>(EXTRA_RESULT) ?: return null
            return LocationResult(locations)
        }
    }
}
