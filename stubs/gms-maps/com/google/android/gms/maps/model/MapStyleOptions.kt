// Stand-in for play-services-maps' MapStyleOptions. play-services-maps is only a client of the map renderer inside
// Google Play services, which no machine here has, so the whole com.google.android.gms.maps API is replaced.
package com.google.android.gms.maps.model

/** A style as JSON; GoogleMap.setMapStyle checks that it parses. */
class MapStyleOptions(val json: String)
