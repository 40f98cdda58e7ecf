// Stand-in for play-services-location (LocationCallback): the fused location service lives in Google
// Play services (a device service); see FusedLocationProviderClient.
package com.google.android.gms.location

/** Receives the fixes requested with FusedLocationProviderClient.requestLocationUpdates. */
abstract class LocationCallback {
    /**
     * Unlike the library's, offers no onLocationAvailability.
     */
    open fun onLocationResult(result: LocationResult?) {}
}
