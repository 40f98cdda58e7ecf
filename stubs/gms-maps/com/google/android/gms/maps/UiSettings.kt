// Stand-in for play-services-maps' UiSettings. play-services-maps is only a client of the map renderer inside
// Google Play services, which no machine here has, so the whole com.google.android.gms.maps API is replaced.
package com.google.android.gms.maps

/** The map's controls and gestures, as set; the stand-in draws no controls and has no gestures beyond taps. */
class UiSettings internal constructor() {
    var isMyLocationButtonEnabled = true
    var isScrollGesturesEnabled = true
    var isZoomGesturesEnabled = true
    var isTiltGesturesEnabled = true
    var isRotateGesturesEnabled = true

    fun setAllGesturesEnabled(enabled: Boolean) {
        isScrollGesturesEnabled = enabled
        isZoomGesturesEnabled = enabled
        isTiltGesturesEnabled = enabled
        isRotateGesturesEnabled = enabled
    }
}
