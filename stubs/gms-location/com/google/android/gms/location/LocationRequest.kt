// Stand-in for play-services-location (LocationRequest): the fused location service lives in Google
// Play services (a device service). This request only carries the caller's numbers; the stand-in client
// passes on the platform LocationManager's fixes no closer together than fastestInterval.
package com.google.android.gms.location

class LocationRequest {
    var priority: Int = 102 // balanced power
    /**
     * Unchecked here; the library rejects negative intervals with IllegalArgumentException.
     */
    var interval: Long = 60 * 60 * 1000L
    var fastestInterval: Long = 10 * 60 * 1000L
    var maxWaitTime: Long = 0L

    companion object {
        const val PRIORITY_HIGH_ACCURACY = 100
    }
}
