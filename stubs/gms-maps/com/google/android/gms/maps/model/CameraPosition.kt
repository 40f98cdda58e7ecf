// Stand-in for play-services-maps' CameraPosition. play-services-maps is only a client of the map renderer inside
// Google Play services, which no machine here has, so the whole com.google.android.gms.maps API is replaced.
package com.google.android.gms.maps.model

/** Where the camera looks: target, zoom, tilt (clamped to [0, 90]) and bearing (wrapped into [0, 360)). */
class CameraPosition(target: LatLng, zoom: Float, tilt: Float, bearing: Float) {
    @JvmField val target: LatLng = target
    @JvmField val zoom: Float = zoom
    @JvmField val tilt: Float = tilt.coerceIn(0f, 90f)
    @JvmField val bearing: Float = (bearing % 360f + 360f) % 360f

    override fun equals(other: Any?) = other is CameraPosition && other.target == target &&
        other.zoom == zoom && other.tilt == tilt && other.bearing == bearing

    override fun hashCode() = listOf(target, zoom, tilt, bearing).hashCode()

    override fun toString() = "CameraPosition{target=$target, zoom=$zoom, tilt=$tilt, bearing=$bearing}"

    class Builder() {
        private var target = LatLng(0.0, 0.0)
        private var zoom = 0f
        private var tilt = 0f
        private var bearing = 0f

        constructor(previous: CameraPosition) : this() {
            target = previous.target
            zoom = previous.zoom
            tilt = previous.tilt
            bearing = previous.bearing
        }

        fun target(target: LatLng) = apply { this.target = target }
        fun zoom(zoom: Float) = apply { this.zoom = zoom }
        fun tilt(tilt: Float) = apply { this.tilt = tilt }
        fun bearing(bearing: Float) = apply { this.bearing = bearing }
        fun build() = CameraPosition(target, zoom, tilt, bearing)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()

        @JvmStatic
        fun fromLatLngZoom(target: LatLng, zoom: Float) = CameraPosition(target, zoom, 0f, 0f)
    }
}
