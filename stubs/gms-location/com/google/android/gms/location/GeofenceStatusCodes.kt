// Stand-in for play-services-location (GeofenceStatusCodes): the geofencing service lives in Google
// Play services (a device service); these are the codes the stand-in GeofencingClient fails with.
package com.google.android.gms.location

/**
 * The library also has GEOFENCE_INSUFFICIENT_LOCATION_PERMISSION, which is missing here.
 */
object GeofenceStatusCodes {
    /** Location is off: no geofences can be kept. */
    const val GEOFENCE_NOT_AVAILABLE = 1000

    /** More than 100 geofences for the app. */
    const val GEOFENCE_TOO_MANY_GEOFENCES = 1001

    /** More than 5 PendingIntents for the app's geofences. */
    const val GEOFENCE_TOO_MANY_PENDING_INTENTS = 1002
}
