// Stand-in for com.appolica.interactiveinfowindow.InfoWindow (interactive-info-window): the
// library is not served. A window is a fragment shown above a marker, offset by the specification.
package com.appolica.interactiveinfowindow

import android.support.v4.app.Fragment
import com.google.android.gms.maps.model.Marker

// The marker is nullable as the callers pass it (Marker? from DefaultClusterRenderer's callbacks);
// a window without a marker is never shown.
class InfoWindow(val marker: Marker?, val markerSpec: MarkerSpecification, val windowFragment: Fragment) {

    /** Pixels between the marker's point and the bottom centre of the window. */
    class MarkerSpecification(val offsetX: Int, val offsetY: Int)
}
