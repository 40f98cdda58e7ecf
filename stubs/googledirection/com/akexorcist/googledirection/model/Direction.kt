// Stand-in for com.akexorcist.googledirection.model (GoogleDirectionLibrary): the library is not
// served and the Directions server cannot be reached; these hold what the stand-in
// GoogleDirection computes.
package com.akexorcist.googledirection.model

import com.google.android.gms.maps.model.LatLng

class Direction(val status: String, val routeList: List<Route>, val errorMessage: String?) {
    val isOK: Boolean
        get() = status == "OK"
}

class Route(val legList: List<Leg>)

class Leg(val directionPoint: ArrayList<LatLng>, val distance: Info, val duration: Info)

/** A value (metres or seconds) and its text. */
class Info(val value: String, val text: String)
