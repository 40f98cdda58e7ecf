// Stand-in for play-services-maps' GroundOverlay and GroundOverlayOptions (named by android-maps-utils' KML layer).
// play-services-maps is only a client of the map renderer inside Google Play services, which no machine here has,
// so the whole com.google.android.gms.maps API is replaced.
package com.google.android.gms.maps.model

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.Projection
import kotlin.properties.Delegates

/** An image laid on the map over a latitude/longitude rectangle, turned by its bearing. */
class GroundOverlay internal constructor(private val map: GoogleMap, val id: String, options: GroundOverlayOptions) {
    private fun <T> redraw(initial: T) = Delegates.observable(initial) { _, _, _ -> map.redraw() }

    private val image = requireNotNull(options.image) { "no image" }
    var bounds: LatLngBounds by redraw(requireNotNull(options.bounds) { "no position" })
    var bearing: Float by redraw(options.bearing)
    var isVisible: Boolean by redraw(options.isVisible)
    var zIndex: Float by redraw(options.zIndex)
    var tag: Any? = null

    fun remove() = map.remove(this)

    internal fun draw(canvas: Canvas, projection: Projection, context: Context) {
        if (!isVisible) return
        val bitmap = image.bitmap(context)
        val w = bitmap.width.toFloat()
        val h = bitmap.height.toFloat()
        val topLeft = projection.point(LatLng(bounds.northeast.latitude, bounds.southwest.longitude))
        val topRight = projection.point(bounds.northeast)
        val bottomLeft = projection.point(bounds.southwest)
        val matrix = Matrix()
        matrix.setPolyToPoly(floatArrayOf(0f, 0f, w, 0f, 0f, h), 0,
            floatArrayOf(topLeft.x, topLeft.y, topRight.x, topRight.y, bottomLeft.x, bottomLeft.y), 0, 3)
        matrix.postRotate(bearing, (topRight.x + bottomLeft.x) / 2, (topRight.y + bottomLeft.y) / 2)
        canvas.drawBitmap(bitmap, matrix, null)
    }
}

class GroundOverlayOptions {
    var image: BitmapDescriptor? = null; private set
    var bounds: LatLngBounds? = null; private set
    var bearing = 0f; private set
    var zIndex = 0f; private set
    var isVisible = true; private set

    fun image(image: BitmapDescriptor) = apply { this.image = image }
    fun positionFromBounds(bounds: LatLngBounds) = apply { this.bounds = bounds }
    fun bearing(bearing: Float) = apply { this.bearing = bearing }
    fun zIndex(zIndex: Float) = apply { this.zIndex = zIndex }
    fun visible(visible: Boolean) = apply { isVisible = visible }
}
