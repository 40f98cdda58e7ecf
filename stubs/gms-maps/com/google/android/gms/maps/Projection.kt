// Stand-in for play-services-maps' Projection. play-services-maps is only a client of the map renderer inside
// Google Play services, which no machine here has, so the whole com.google.android.gms.maps API is replaced.
package com.google.android.gms.maps

import android.graphics.Point
import android.graphics.PointF
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.VisibleRegion
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sinh
import kotlin.math.tan

/**
 * Web Mercator over a view of width x height pixels, fixed at one camera (so it may be used off the main thread):
 * the world is 256 dp wide at zoom 0 and doubles with each zoom level, the camera target is at the view's centre
 * and the bearing turns the map counter-clockwise. Tilt is not drawn.
 */
class Projection internal constructor(camera: CameraPosition, private val width: Int, private val height: Int, density: Float) {
    private val worldSize = 256.0 * density * 2.0.pow(camera.zoom.toDouble())
    private val centerX = mercatorX(camera.target.longitude)
    private val centerY = mercatorY(camera.target.latitude)
    private val cos = cos(Math.toRadians(camera.bearing.toDouble()))
    private val sin = sin(Math.toRadians(camera.bearing.toDouble()))

    fun toScreenLocation(location: LatLng): Point = point(location).let { Point(Math.round(it.x), Math.round(it.y)) }

    val visibleRegion: VisibleRegion by lazy {
        val nearLeft = latLng(0f, height.toFloat())
        val nearRight = latLng(width.toFloat(), height.toFloat())
        val farLeft = latLng(0f, 0f)
        val farRight = latLng(width.toFloat(), 0f)
        val corners = listOf(nearLeft, nearRight, farLeft, farRight)
        val bounds = if ((width * abs(cos) + height * abs(sin)) >= worldSize) {
            LatLngBounds(LatLng(corners.minOf { it.latitude }, -180.0), LatLng(corners.maxOf { it.latitude }, Math.nextDown(180.0)))
        } else {
            LatLngBounds.Builder().apply { corners.forEach { include(it) } }.build()
        }
        VisibleRegion(nearLeft, nearRight, farLeft, farRight, bounds)
    }

    /** The screen point of a location, on the copy of the world nearest the camera target. */
    internal fun point(location: LatLng): PointF {
        var dx = mercatorX(location.longitude) - centerX
        if (dx > 0.5) dx -= 1.0 else if (dx < -0.5) dx += 1.0
        dx *= worldSize
        val dy = (mercatorY(location.latitude) - centerY) * worldSize
        return PointF((width / 2.0 + dx * cos + dy * sin).toFloat(), (height / 2.0 - dx * sin + dy * cos).toFloat())
    }

    internal fun latLng(x: Float, y: Float): LatLng {
        val rx = x - width / 2.0
        val ry = y - height / 2.0
        val dx = (rx * cos - ry * sin) / worldSize
        val dy = (rx * sin + ry * cos) / worldSize
        return LatLng(latitudeOf(centerY + dy), (centerX + dx) * 360.0 - 180.0)
    }

    internal companion object {
        /** Longitude to [0, 1) across the world. */
        fun mercatorX(longitude: Double) = (longitude + 180.0) / 360.0

        /** Latitude to [0, 1] from the top (85.05 N) to the bottom (85.05 S). */
        fun mercatorY(latitude: Double): Double {
            val phi = Math.toRadians(latitude.coerceIn(-85.05112878, 85.05112878))
            return 0.5 - ln(tan(Math.PI / 4 + phi / 2)) / (2 * Math.PI)
        }

        fun latitudeOf(y: Double) = Math.toDegrees(atan(sinh(Math.PI * (1 - 2 * y.coerceIn(0.0, 1.0)))))
    }
}
