// Stand-in for play-services-maps' Polygon and PolygonOptions (named by android-maps-utils' data layers).
// play-services-maps is only a client of the map renderer inside Google Play services, which no machine here has,
// so the whole com.google.android.gms.maps API is replaced.
package com.google.android.gms.maps.model

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.Projection
import kotlin.properties.Delegates

/** A filled outline with holes on a GoogleMap. */
class Polygon internal constructor(private val map: GoogleMap, val id: String, options: PolygonOptions) {
    private fun <T> redraw(initial: T) = Delegates.observable(initial) { _, _, _ -> map.redraw() }

    var points: List<LatLng> by redraw(options.points.toList())
    var holes: List<List<LatLng>> by redraw(options.holes.toList())
    var fillColor: Int by redraw(options.fillColor)
    var strokeColor: Int by redraw(options.strokeColor)
    var strokeWidth: Float by redraw(options.strokeWidth)
    var isVisible: Boolean by redraw(options.isVisible)
    var zIndex: Float by redraw(options.zIndex)
    var isClickable: Boolean = options.isClickable
    var isGeodesic: Boolean = options.isGeodesic
    var tag: Any? = null

    fun remove() = map.remove(this)

    private fun rings(projection: Projection) = (listOf(points) + holes).map { ring -> ring.map { projection.point(it) } }

    internal fun draw(canvas: Canvas, projection: Projection) {
        if (!isVisible || points.size < 2) return
        val path = Path().apply { fillType = Path.FillType.EVEN_ODD }
        for (ring in rings(projection)) {
            ring.forEachIndexed { i, p -> if (i == 0) path.moveTo(p.x, p.y) else path.lineTo(p.x, p.y) }
            path.close()
        }
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.color = fillColor
        canvas.drawPath(path, paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = strokeWidth
        paint.color = strokeColor
        canvas.drawPath(path, paint)
    }

    /** Even-odd test over the outline and the holes. */
    internal fun hits(x: Float, y: Float, projection: Projection): Boolean {
        if (!isVisible) return false
        var inside = false
        for (ring in rings(projection)) {
            for (i in ring.indices) {
                val a: PointF = ring[i]
                val b: PointF = ring[(i + 1) % ring.size]
                if ((a.y > y) != (b.y > y) && x < a.x + (y - a.y) * (b.x - a.x) / (b.y - a.y)) inside = !inside
            }
        }
        return inside
    }
}

/** What addPolygon builds a Polygon from: black 10 px outline, no fill by default. */
class PolygonOptions {
    val points: MutableList<LatLng> = ArrayList()
    val holes: MutableList<List<LatLng>> = ArrayList()
    var fillColor = 0; private set
    var strokeColor = 0xff000000.toInt(); private set
    var strokeWidth = 10f; private set
    var zIndex = 0f; private set
    var isVisible = true; private set
    var isClickable = false; private set
    var isGeodesic = false; private set

    fun add(point: LatLng) = apply { points.add(point) }
    fun addAll(points: Iterable<LatLng>) = apply { this.points.addAll(points) }
    fun addHole(points: Iterable<LatLng>) = apply { holes.add(points.toList()) }
    fun fillColor(color: Int) = apply { fillColor = color }
    fun strokeColor(color: Int) = apply { strokeColor = color }
    fun strokeWidth(width: Float) = apply { strokeWidth = width }
    fun zIndex(zIndex: Float) = apply { this.zIndex = zIndex }
    fun visible(visible: Boolean) = apply { isVisible = visible }
    fun clickable(clickable: Boolean) = apply { isClickable = clickable }
    fun geodesic(geodesic: Boolean) = apply { isGeodesic = geodesic }
}
