/*
 * Round-trips the map's camera and map type through one comma-separated preference string.
 * saveMapState writes six fields, and each getter parses the string anew, returning a default when
 * nothing is saved.
 */
package jp.co.jaldevik.japanguide.tw.utility

import android.content.Context
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng

/**
 * Keeps the map tab's camera and map type in DGSharedPreferences under KEY_MAP_STATE.
 */
class MapStateManager(context: Context) {

    val savedCameraPosition: CameraPosition?
        get() {
            val state = DGSharedPreferences.getPreferences(DGSharedPreferences.KEY_MAP_STATE)
            if (state.isNullOrEmpty()) return null
            // Fields follow saveMapState's order: for "35.6,139.7,15.0,0.0,0.0,1" the target is
            // (35.6, 139.7) and the zoom is 15.
            val values = state.split(",").map { it.toDouble() }
            return CameraPosition(LatLng(values[0], values[1]), values[2].toFloat(), values[3].toFloat(), values[4].toFloat())
        }

    val savedMapType: Int
        get() {
            val state = DGSharedPreferences.getPreferences(DGSharedPreferences.KEY_MAP_STATE)
            if (state.isNullOrEmpty()) return GoogleMap.MAP_TYPE_NORMAL
            // The map type is the sixth field. It is written as an Int and read through Double, so
            // both 1 and 1.0 give 1.
            return state.split(",")[5].toDouble().toInt()
        }

    fun saveMapState(map: GoogleMap?) {
        if (map == null) return
        val position = map.cameraPosition
        DGSharedPreferences.setPreferences(DGSharedPreferences.KEY_MAP_STATE, listOf(
            position.target.latitude, position.target.longitude,
            position.zoom, position.tilt, position.bearing, map.mapType
        ).joinToString(","))
    }

    fun clearSavedCameraPosition() {
        DGSharedPreferences.removePreferences(DGSharedPreferences.KEY_MAP_STATE)
    }
}
