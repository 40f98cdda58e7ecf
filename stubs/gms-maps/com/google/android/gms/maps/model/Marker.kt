// Stand-in for play-services-maps' Marker and MarkerOptions. play-services-maps is only a client of the map
// renderer inside Google Play services, which no machine here has, so the whole com.google.android.gms.maps API
// is replaced.
package com.google.android.gms.maps.model

import com.google.android.gms.maps.GoogleMap
import kotlin.properties.Delegates

/** A marker on a GoogleMap; each change redraws the map. */
class Marker internal constructor(private val map: GoogleMap, val id: String, options: MarkerOptions) {
    private fun <T> redraw(initial: T) = Delegates.observable(initial) { _, _, _ -> map.redraw() }

    var position: LatLng by redraw(requireNotNull(options.position) { "no position" })
    var title: String? by redraw(options.title)
    var snippet: String? by redraw(options.snippet)
    var isVisible: Boolean by redraw(options.isVisible)
    var alpha: Float by redraw(options.alpha)
    var zIndex: Float by redraw(options.zIndex)
    var rotation: Float by redraw(options.rotation)
    var isFlat: Boolean = options.isFlat
    var isDraggable: Boolean = options.isDraggable
    var tag: Any? = null
    internal var image: BitmapDescriptor by redraw(options.icon ?: BitmapDescriptorFactory.defaultMarker())
    internal var anchorU = options.anchorU
    internal var anchorV = options.anchorV
    internal var infoWindowAnchorU = options.infoWindowAnchorU
    internal var infoWindowAnchorV = options.infoWindowAnchorV

    /** null gives the default pin. */
    fun setIcon(icon: BitmapDescriptor?) {
        image = icon ?: BitmapDescriptorFactory.defaultMarker()
    }

    fun setAnchor(anchorU: Float, anchorV: Float) {
        this.anchorU = anchorU
        this.anchorV = anchorV
        map.redraw()
    }

    fun setInfoWindowAnchor(anchorU: Float, anchorV: Float) {
        infoWindowAnchorU = anchorU
        infoWindowAnchorV = anchorV
        map.redraw()
    }

    val isInfoWindowShown: Boolean
        get() = map.infoWindowMarker === this

    fun showInfoWindow() = map.showInfoWindow(this)

    fun hideInfoWindow() {
        if (isInfoWindowShown) map.showInfoWindow(null)
    }

    fun remove() = map.remove(this)
}

/** What addMarker builds a Marker from; the anchor defaults to the icon's bottom centre. */
class MarkerOptions {
    var position: LatLng? = null; private set
    var title: String? = null; private set
    var snippet: String? = null; private set
    var icon: BitmapDescriptor? = null; private set
    var alpha = 1f; private set
    var anchorU = 0.5f; private set
    var anchorV = 1f; private set
    var infoWindowAnchorU = 0.5f; private set
    var infoWindowAnchorV = 0f; private set
    var rotation = 0f; private set
    var zIndex = 0f; private set
    var isVisible = true; private set
    var isFlat = false; private set
    var isDraggable = false; private set

    fun position(position: LatLng) = apply { this.position = position }
    fun title(title: String?) = apply { this.title = title }
    fun snippet(snippet: String?) = apply { this.snippet = snippet }
    fun icon(icon: BitmapDescriptor?) = apply { this.icon = icon }
    fun alpha(alpha: Float) = apply { this.alpha = alpha }
    fun anchor(u: Float, v: Float) = apply { anchorU = u; anchorV = v }
    fun infoWindowAnchor(u: Float, v: Float) = apply { infoWindowAnchorU = u; infoWindowAnchorV = v }
    fun rotation(rotation: Float) = apply { this.rotation = rotation }
    fun zIndex(zIndex: Float) = apply { this.zIndex = zIndex }
    fun visible(visible: Boolean) = apply { isVisible = visible }
    fun flat(flat: Boolean) = apply { isFlat = flat }
    fun draggable(draggable: Boolean) = apply { isDraggable = draggable }
}
