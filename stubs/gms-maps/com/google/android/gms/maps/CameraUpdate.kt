// Stand-in for play-services-maps' CameraUpdate and CameraUpdateFactory. play-services-maps is only a client of
// the map renderer inside Google Play services, which no machine here has, so the whole com.google.android.gms.maps
// API is replaced.
package com.google.android.gms.maps

import com.google.android.gms.maps.Projection.Companion.latitudeOf
import com.google.android.gms.maps.Projection.Companion.mercatorX
import com.google.android.gms.maps.Projection.Companion.mercatorY
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import kotlin.math.log2

/** A change of camera, worked out from the current camera and the map's size in pixels when applied. */
class CameraUpdate internal constructor(
    internal val needsSize: Boolean,
    internal val apply: (camera: CameraPosition, width: Int, height: Int, density: Float) -> CameraPosition
)

object CameraUpdateFactory {
    private fun change(block: CameraPosition.Builder.(CameraPosition) -> Unit) =
        CameraUpdate(false) { camera, _, _, _ -> CameraPosition.Builder(camera).apply { block(camera) }.build() }

    @JvmStatic
    fun newLatLng(latLng: LatLng) = change { target(latLng) }

    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Float) = change { target(latLng).zoom(zoom) }

    @JvmStatic
    fun newCameraPosition(cameraPosition: CameraPosition) = CameraUpdate(false) { _, _, _, _ -> cameraPosition }

    /**
     * The largest zoom at which the bounds fit inside the map less [padding] pixels on each side, north up and
     * untilted (GoogleMap keeps the zoom within its limits).
     */
    @JvmStatic
    fun newLatLngBounds(bounds: LatLngBounds, padding: Int) = CameraUpdate(true) { _, width, height, density ->
        val west = mercatorX(bounds.southwest.longitude)
        val spanX = (mercatorX(bounds.northeast.longitude) - west + 1.0) % 1.0
        val top = mercatorY(bounds.northeast.latitude)
        val bottom = mercatorY(bounds.southwest.latitude)
        val pixelsPerWorld = minOf(maxOf(width - 2 * padding, 1) / spanX, maxOf(height - 2 * padding, 1) / (bottom - top))
        val target = LatLng(latitudeOf((top + bottom) / 2), (west + spanX / 2) * 360.0 - 180.0)
        CameraPosition(target, log2(pixelsPerWorld / (256.0 * density)).toFloat(), 0f, 0f)
    }
}
