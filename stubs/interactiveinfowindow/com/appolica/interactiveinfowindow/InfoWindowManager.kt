// Stand-in for com.appolica.interactiveinfowindow.InfoWindowManager (interactive-info-window): the
// library is not served. It shows one InfoWindow at a time: the window's fragment goes into a
// container view added to the parent layout, placed with its bottom centre at the marker's screen
// point minus the specification's offsets (computed when the window is shown).
package com.appolica.interactiveinfowindow

import android.os.Bundle
import android.support.v4.app.FragmentManager
import android.view.View
import android.widget.FrameLayout
import com.appolica.interactiveinfowindow.customview.TouchInterceptFrameLayout
import com.google.android.gms.maps.GoogleMap

class InfoWindowManager(private val fragmentManager: FragmentManager) {

    private var container: FrameLayout? = null
    private var map: GoogleMap? = null
    private var anchorX = 0
    private var anchorY = 0

    /** The window now shown, if any. */
    var currentWindow: InfoWindow? = null
        private set

    fun onParentViewCreated(parent: TouchInterceptFrameLayout, savedInstanceState: Bundle?) {
        val box = FrameLayout(parent.context)
        box.id = View.generateViewId()
        box.visibility = View.GONE
        box.addOnLayoutChangeListener { v, left, top, right, bottom, _, _, _, _ ->
            v.translationX = (anchorX - (right - left) / 2).toFloat()
            v.translationY = (anchorY - (bottom - top)).toFloat()
        }
        parent.addView(box, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT))
        container = box
    }

    fun onMapReady(googleMap: GoogleMap) {
        map = googleMap
    }

    /** Nothing is kept: a window is not reopened after the screen is re-created. */
    fun onSaveInstanceState(outState: Bundle) {
    }

    fun onDestroy() {
        currentWindow?.let { hide(it, false) }
        container = null
        map = null
    }

    /** Hides the window when it is shown, else shows it. No animation is played. */
    fun toggle(infoWindow: InfoWindow, animated: Boolean) {
        if (currentWindow === infoWindow) hide(infoWindow, animated) else show(infoWindow, animated)
    }

    fun show(infoWindow: InfoWindow, animated: Boolean) {
        val box = container ?: return
        val googleMap = map ?: return
        val marker = infoWindow.marker ?: return
        currentWindow?.let { if (it !== infoWindow) hide(it, false) }

        val point = googleMap.projection.toScreenLocation(marker.position)
        anchorX = point.x - infoWindow.markerSpec.offsetX
        anchorY = point.y - infoWindow.markerSpec.offsetY
        box.translationX = (anchorX - box.width / 2).toFloat()
        box.translationY = (anchorY - box.height).toFloat()
        box.visibility = View.VISIBLE

        fragmentManager.beginTransaction().replace(box.id, infoWindow.windowFragment).commitAllowingStateLoss()
        currentWindow = infoWindow
    }

    fun hide(infoWindow: InfoWindow, animated: Boolean) {
        if (currentWindow !== infoWindow) return
        container?.visibility = View.GONE
        // Transactions run in order, so this also undoes a show whose add is still pending.
        fragmentManager.beginTransaction().remove(infoWindow.windowFragment).commitAllowingStateLoss()
        currentWindow = null
    }
}
