// Stand-in for play-services-maps' MapView. play-services-maps is only a client of the map renderer inside
// Google Play services, which no machine here has (its MapView would never become ready), so the whole
// com.google.android.gms.maps API is replaced.
package com.google.android.gms.maps

import android.content.Context
import android.graphics.Canvas
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.widget.FrameLayout
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng

/**
 * A view showing one GoogleMap. As with the real one, the owner forwards its lifecycle: the map is handed to
 * getMapAsync's callbacks on the main looper once onCreate has run, and the camera survives
 * onSaveInstanceState/onCreate. Taps and long presses on the view go to the map.
 */
open class MapView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr) {
    private val map = GoogleMap(this)
    private val waiting = ArrayList<OnMapReadyCallback>()
    private var created = false
    private var destroyed = false
    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent) = true

        override fun onSingleTapUp(e: MotionEvent): Boolean {
            map.tap(e.x, e.y)
            return true
        }

        override fun onLongPress(e: MotionEvent) = map.longPress(e.x, e.y)
    })

    init {
        setWillNotDraw(false)
    }

    /**
     * No main-thread check here, unlike the library, which throws IllegalStateException when
     * getMapAsync is called off the main thread.
     */
    fun getMapAsync(callback: OnMapReadyCallback) {
        waiting.add(callback)
        if (created) deliver()
    }

    private fun deliver() {
        Handler(Looper.getMainLooper()).post {
            if (destroyed) return@post
            val callbacks = waiting.toList()
            waiting.clear()
            callbacks.forEach { it.onMapReady(map) }
            if (callbacks.isNotEmpty()) map.settle()
        }
    }

    fun onCreate(savedInstanceState: Bundle?) {
        savedInstanceState?.getDoubleArray(CAMERA_KEY)?.let {
            map.restoreCamera(CameraPosition(LatLng(it[0], it[1]), it[2].toFloat(), it[3].toFloat(), it[4].toFloat()))
        }
        created = true
        if (waiting.isNotEmpty()) deliver()
    }

    fun onSaveInstanceState(outState: Bundle) {
        val camera = map.cameraPosition
        outState.putDoubleArray(CAMERA_KEY, doubleArrayOf(camera.target.latitude, camera.target.longitude,
            camera.zoom.toDouble(), camera.tilt.toDouble(), camera.bearing.toDouble()))
    }

    // The stand-in holds no renderer, so these lifecycle steps have nothing to start or stop.
    fun onStart() {}
    fun onResume() {}
    fun onPause() {}
    fun onStop() {}
    fun onLowMemory() {}

    fun onDestroy() {
        destroyed = true
        waiting.clear()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        map.sizeChanged()
    }

    override fun onDraw(canvas: Canvas) = map.draw(canvas)

    /**
     * Only taps and long presses act; dragging and pinching leave the camera as it is, unlike the
     * library's pan and zoom gestures.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        gestures.onTouchEvent(event)
        return true
    }

    private companion object {
        const val CAMERA_KEY = "com.google.android.gms.maps.MapView.camera"
    }
}
