// Stand-in for play-services-maps' Polyline, PolylineOptions and the stroke pattern items (Dot, Gap).
// play-services-maps is only a client of the map renderer inside Google Play services, which no machine here has,
// so the whole com.google.android.gms.maps API is replaced.
package com.google.android.gms.maps.model

import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.Projection
import kotlin.properties.Delegates

/** A line through points on a GoogleMap, drawn straight between projected points; width is in screen pixels. */
class Polyline internal constructor(private val map: GoogleMap, val id: String, options: PolylineOptions) {
    private fun <T> redraw(initial: T) = Delegates.observable(initial) { _, _, _ -> map.redraw() }

    var points: List<LatLng> by redraw(options.points.toList())
    var color: Int by redraw(options.color)
    var width: Float by redraw(options.width)
    var pattern: List<PatternItem>? by redraw(options.pattern)
    var isVisible: Boolean by redraw(options.isVisible)
    var zIndex: Float by redraw(options.zIndex)
    var isGeodesic: Boolean = options.isGeodesic
    var tag: Any? = null

    fun remove() = map.remove(this)

    internal fun draw(canvas: Canvas, projection: Projection) {
        if (!isVisible || points.size < 2) return
        val path = Path()
        points.map { projection.point(it) }.forEachIndexed { i, p -> if (i == 0) path.moveTo(p.x, p.y) else path.lineTo(p.x, p.y) }
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            color = this@Polyline.color
            strokeWidth = width
            strokeJoin = Paint.Join.ROUND
            strokeCap = if (pattern.orEmpty().any { it is Dot }) Paint.Cap.ROUND else Paint.Cap.BUTT
            pathEffect = dashes()
        }
        canvas.drawPath(path, paint)
    }

    /** Dots are zero-length dashes (the round cap makes them dots); gaps are the spaces between. */
    private fun dashes(): DashPathEffect? {
        val intervals = ArrayList<Float>()
        for (item in pattern.orEmpty()) {
            val on = item is Dot
            val length = (item as? Gap)?.length ?: 0f
            if ((intervals.size % 2 == 0) != on) {
                if (intervals.isEmpty()) intervals.add(0f) else {
                    intervals[intervals.size - 1] += length
                    continue
                }
            }
            intervals.add(length)
        }
        if (intervals.size % 2 == 1) intervals.add(0f)
        return if (intervals.sum() > 0f) DashPathEffect(intervals.toFloatArray(), 0f) else null
    }
}

/** What addPolyline builds a Polyline from: black, 10 px wide, solid by default. */
class PolylineOptions {
    val points: MutableList<LatLng> = ArrayList()
    var color = 0xff000000.toInt(); private set
    var width = 10f; private set
    var zIndex = 0f; private set
    var pattern: List<PatternItem>? = null; private set
    var isVisible = true; private set
    var isGeodesic = false; private set

    fun add(point: LatLng) = apply { points.add(point) }
    fun addAll(points: Iterable<LatLng>) = apply { this.points.addAll(points) }
    fun color(color: Int) = apply { this.color = color }
    fun width(width: Float) = apply { this.width = width }
    fun zIndex(zIndex: Float) = apply { this.zIndex = zIndex }
    fun pattern(pattern: List<PatternItem>?) = apply { this.pattern = pattern }
    fun visible(visible: Boolean) = apply { isVisible = visible }
    fun geodesic(geodesic: Boolean) = apply { isGeodesic = geodesic }
}

/** One element of a stroke pattern. */
open class PatternItem internal constructor()

class Dot : PatternItem() {
    override fun toString() = "[Dot]"
}

/** A gap of [length] pixels. */
class Gap(@JvmField val length: Float) : PatternItem() {
    override fun toString() = "[Gap: length=$length]"
}
