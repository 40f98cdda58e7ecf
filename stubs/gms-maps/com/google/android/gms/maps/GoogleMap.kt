// Stand-in for play-services-maps' GoogleMap. play-services-maps is only a client of the map renderer inside
// Google Play services, which no machine here has, so the whole com.google.android.gms.maps API is replaced.
package com.google.android.gms.maps

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.location.Location
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import org.json.JSONArray
import org.json.JSONException

/**
 * The map inside a MapView: it keeps the camera, the markers and lines and the listeners, draws them over a plain
 * background and turns taps into marker and map clicks. Camera changes apply at once; the idle
 * listener hears of them on the main looper afterwards. Listener parameters are nullable, as in the unannotated SDK
 * the app was written against.
 */
class GoogleMap internal constructor(private val view: MapView) {
    private val context: Context get() = view.context
    private val density get() = view.resources.displayMetrics.density
    private val handler = Handler(Looper.getMainLooper())
    private val markers = ArrayList<Marker>()
    private val polylines = ArrayList<Polyline>()
    private var nextId = 0
    private var idlePosted = false
    private var pendingUpdate: CameraUpdate? = null
    private var infoWindow: Bitmap? = null
    internal var infoWindowMarker: Marker? = null
        private set

    private var mapClickListener: OnMapClickListener? = null
    private var mapLongClickListener: OnMapLongClickListener? = null
    private var markerClickListener: OnMarkerClickListener? = null
    private var cameraIdleListener: OnCameraIdleListener? = null

    @Volatile
    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), MIN_ZOOM, 0f, 0f)
        private set

    val projection: Projection
        get() = Projection(cameraPosition, view.width, view.height, density)

    val uiSettings = UiSettings()

    var mapType = MAP_TYPE_NORMAL
        set(value) {
            field = value
            redraw()
        }

    /** The my-location layer: a blue dot at the device's last known location (needs a location permission). */
    var isMyLocationEnabled = false
        set(value) {
            if (value && listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                    .none { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }) {
                throw SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION")
            }
            field = value
            redraw()
        }

    /** True if the style is a JSON array of styles; the stand-in draws no base map features to style. */
    fun setMapStyle(style: MapStyleOptions?): Boolean = try {
        style?.let { JSONArray(it.json) }
        true
    } catch (e: JSONException) {
        false
    }

    /** An update that needs the map's size waits until the map has been laid out. */
    fun moveCamera(update: CameraUpdate) {
        // The library throws IllegalStateException for a bounds update before the map is laid out;
        // this stub instead keeps only the latest such update and applies it from sizeChanged.
        if (update.needsSize && (view.width == 0 || view.height == 0)) {
            pendingUpdate = update
            return
        }
        val next = update.apply(cameraPosition, view.width, view.height, density)
        cameraPosition = CameraPosition(next.target, next.zoom.coerceIn(MIN_ZOOM, MAX_ZOOM), next.tilt, next.bearing)
        redraw()
        settle()
    }

    /** Moves at once; the callback then hears onFinish on the main looper. */
    fun animateCamera(update: CameraUpdate) = animateCamera(update, null)

    fun animateCamera(update: CameraUpdate, callback: CancelableCallback?) {
        moveCamera(update)
        // onCancel is never called here, because each move completes at once; the library calls
        // onCancel when a later move or a gesture interrupts its animation.
        if (callback != null) handler.post { callback.onFinish() }
    }

    /**
     * durationMs is ignored: the move is instant, where the library animates over that time.
     */
    fun animateCamera(update: CameraUpdate, durationMs: Int, callback: CancelableCallback?) = animateCamera(update, callback)

    fun addMarker(options: MarkerOptions) = Marker(this, "m${nextId++}", options).also { markers.add(it); redraw() }

    fun addPolyline(options: PolylineOptions) = Polyline(this, "pl${nextId++}", options).also { polylines.add(it); redraw() }

    fun clear() {
        markers.clear()
        polylines.clear()
        showInfoWindow(null)
    }

    fun setOnMapClickListener(listener: OnMapClickListener?) { mapClickListener = listener }
    fun setOnMapLongClickListener(listener: OnMapLongClickListener?) { mapLongClickListener = listener }
    fun setOnMarkerClickListener(listener: OnMarkerClickListener?) { markerClickListener = listener }
    fun setOnCameraIdleListener(listener: OnCameraIdleListener?) { cameraIdleListener = listener }

    internal fun redraw() = view.postInvalidate()

    /** The camera has come to rest: the idle listener hears of it once on the main looper. */
    internal fun settle() {
        if (idlePosted) return
        idlePosted = true
        handler.post {
            idlePosted = false
            cameraIdleListener?.onCameraIdle()
        }
    }

    internal fun restoreCamera(position: CameraPosition) {
        cameraPosition = position
    }

    internal fun sizeChanged() {
        pendingUpdate?.let {
            pendingUpdate = null
            moveCamera(it)
        }
    }

    internal fun remove(item: Any) {
        markers.remove(item)
        polylines.remove(item)
        if (item === infoWindowMarker) showInfoWindow(null)
        redraw()
    }

    /** One info window at a time, rendered once as a picture like the real one: title and snippet. */
    internal fun showInfoWindow(marker: Marker?) {
        infoWindow = marker?.let { renderInfoWindow(it) }
        infoWindowMarker = if (infoWindow != null) marker else null
        redraw()
    }

    private fun renderInfoWindow(marker: Marker): Bitmap? {
        val contents = defaultContents(marker) ?: return null
        val frame = (8 * density).toInt()
        contents.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        contents.layout(0, 0, contents.measuredWidth, contents.measuredHeight)
        val bitmap = Bitmap.createBitmap(maxOf(contents.measuredWidth + 2 * frame, 1),
            maxOf(contents.measuredHeight + 2 * frame, 1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
        canvas.drawRoundRect(RectF(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat()), frame / 2f, frame / 2f, paint)
        canvas.translate(frame.toFloat(), frame.toFloat())
        contents.draw(canvas)
        return bitmap
    }

    private fun defaultContents(marker: Marker): View? {
        val lines = listOf(marker.title, marker.snippet).filterNot { it.isNullOrEmpty() }
        if (lines.isEmpty()) return null
        return TextView(context).apply {
            text = lines.joinToString("\n")
            setTextColor(Color.BLACK)
        }
    }

    private fun visibleMarkers() = markers.filter { it.isVisible }.sortedBy { it.zIndex }

    /** Where a marker's icon lies on the screen. */
    private fun iconRect(marker: Marker, projection: Projection): RectF {
        val bitmap = marker.image.bitmap(context)
        val p = projection.point(marker.position)
        val left = p.x - marker.anchorU * bitmap.width
        val top = p.y - marker.anchorV * bitmap.height
        return RectF(left, top, left + bitmap.width, top + bitmap.height)
    }

    /** The info window sits with its bottom centre on the marker's info window anchor. */
    private fun infoWindowRect(projection: Projection): RectF? {
        val marker = infoWindowMarker ?: return null
        val bitmap = infoWindow ?: return null
        val icon = iconRect(marker, projection)
        val x = icon.left + marker.infoWindowAnchorU * icon.width()
        val y = icon.top + marker.infoWindowAnchorV * icon.height()
        return RectF(x - bitmap.width / 2f, y - bitmap.height, x + bitmap.width / 2f, y)
    }

    internal fun draw(canvas: Canvas) {
        canvas.drawColor(when (mapType) {
            MAP_TYPE_NONE -> Color.rgb(240, 240, 240)
            MAP_TYPE_SATELLITE, MAP_TYPE_HYBRID -> Color.rgb(70, 85, 70)
            MAP_TYPE_TERRAIN -> Color.rgb(232, 234, 214)
            else -> Color.rgb(242, 239, 233)
        })
        val projection = projection
        polylines.sortedBy { it.zIndex }.forEach { it.draw(canvas, projection) }
        if (isMyLocationEnabled) myLocation()?.let {
            val p = projection.point(LatLng(it.latitude, it.longitude))
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
            canvas.drawCircle(p.x, p.y, 8 * density, paint)
            paint.color = Color.rgb(66, 133, 244)
            canvas.drawCircle(p.x, p.y, 6 * density, paint)
        }
        val paint = Paint(Paint.FILTER_BITMAP_FLAG)
        for (marker in visibleMarkers()) {
            val rect = iconRect(marker, projection)
            val anchorX = rect.left + marker.anchorU * rect.width()
            val anchorY = rect.top + marker.anchorV * rect.height()
            paint.alpha = (marker.alpha.coerceIn(0f, 1f) * 255).toInt()
            canvas.save()
            canvas.rotate(if (marker.isFlat) marker.rotation - cameraPosition.bearing else marker.rotation, anchorX, anchorY)
            canvas.drawBitmap(marker.image.bitmap(context), rect.left, rect.top, paint)
            canvas.restore()
        }
        infoWindowRect(projection)?.let { canvas.drawBitmap(infoWindow!!, it.left, it.top, null) }
    }

    /**
     * The dot reads only the platform's stored last-known fixes, once per draw, and is dropped on
     * a SecurityException; the library's my-location layer requests live updates itself.
     */
    private fun myLocation(): Location? = try {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
    } catch (e: SecurityException) {
        null
    }

    /** A tap on the info window does nothing; else it goes to the topmost marker, else the map. */
    internal fun tap(x: Float, y: Float) {
        val projection = projection
        val shown = infoWindowMarker
        if (shown != null && infoWindowRect(projection)?.contains(x, y) == true) return
        val marker = visibleMarkers().lastOrNull { iconRect(it, projection).contains(x, y) }
        if (marker != null) {
            // Unless the listener consumes the click, the map centres on the marker and opens its info window.
            if (markerClickListener?.onMarkerClick(marker) != true) {
                animateCamera(CameraUpdateFactory.newLatLng(marker.position))
                marker.showInfoWindow()
            }
            return
        }
        showInfoWindow(null)
        mapClickListener?.onMapClick(projection.latLng(x, y))
    }

    internal fun longPress(x: Float, y: Float) {
        mapLongClickListener?.onMapLongClick(projection.latLng(x, y))
    }

    fun interface OnMapClickListener {
        fun onMapClick(point: LatLng?)
    }

    fun interface OnMapLongClickListener {
        fun onMapLongClick(point: LatLng?)
    }

    fun interface OnMarkerClickListener {
        /** True consumes the click; false lets the map centre on the marker and open its info window. */
        fun onMarkerClick(marker: Marker?): Boolean
    }

    /** Called by nothing here: the stand-in has no marker dragging. */
    interface OnMarkerDragListener {
        fun onMarkerDragStart(marker: Marker?)
        fun onMarkerDrag(marker: Marker?)
        fun onMarkerDragEnd(marker: Marker?)
    }

    /** Implemented by android-maps-utils' MarkerManager; the stand-in map takes no info window click listener. */
    fun interface OnInfoWindowClickListener {
        fun onInfoWindowClick(marker: Marker?)
    }

    /** Implemented by android-maps-utils' MarkerManager; the stand-in map takes no adapter. */
    interface InfoWindowAdapter {
        fun getInfoWindow(marker: Marker?): View?
        fun getInfoContents(marker: Marker?): View?
    }

    fun interface OnCameraIdleListener {
        fun onCameraIdle()
    }

    interface CancelableCallback {
        fun onFinish()
        fun onCancel()
    }

    companion object {
        const val MAP_TYPE_NONE = 0
        const val MAP_TYPE_NORMAL = 1
        const val MAP_TYPE_SATELLITE = 2
        const val MAP_TYPE_TERRAIN = 3
        const val MAP_TYPE_HYBRID = 4
        internal const val MIN_ZOOM = 2f
        internal const val MAX_ZOOM = 21f
    }
}
