// Stand-in for play-services-maps' OnMapReadyCallback. play-services-maps is only a client of the map renderer
// inside Google Play services, which no machine here has, so the whole com.google.android.gms.maps API is replaced.
package com.google.android.gms.maps

/** The parameter is nullable as in the unannotated SDK the app was written against (it overrides with GoogleMap?). */
fun interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap?)
}
