// Stand-in for play-services-maps' LatLngBounds. play-services-maps is only a client of the map renderer inside
// Google Play services, which no machine here has, so the whole com.google.android.gms.maps API is replaced.
package com.google.android.gms.maps.model

/** A latitude/longitude rectangle; it crosses the antimeridian when southwest.longitude > northeast.longitude. */
class LatLngBounds(@JvmField val southwest: LatLng, @JvmField val northeast: LatLng) {
    init {
        require(southwest.latitude <= northeast.latitude) { "southern latitude exceeds northern latitude" }
    }

    val center: LatLng
        get() {
            val span = eastwardSpan(southwest.longitude, northeast.longitude)
            return LatLng((southwest.latitude + northeast.latitude) / 2, southwest.longitude + span / 2)
        }

    fun contains(point: LatLng) =
        point.latitude in southwest.latitude..northeast.latitude &&
            containsLongitude(southwest.longitude, northeast.longitude, point.longitude)

    fun including(point: LatLng): LatLngBounds = Builder().include(southwest).include(northeast).include(point).build()

    override fun equals(other: Any?) = other is LatLngBounds && other.southwest == southwest && other.northeast == northeast

    override fun hashCode() = 31 * southwest.hashCode() + northeast.hashCode()

    override fun toString() = "LatLngBounds{southwest=$southwest, northeast=$northeast}"

    /** Grows to hold every included point, extending across the antimeridian when that is the shorter way. */
    class Builder {
        private var south = Double.POSITIVE_INFINITY
        private var north = Double.NEGATIVE_INFINITY
        private var west = Double.NaN
        private var east = Double.NaN

        fun include(point: LatLng): Builder {
            south = minOf(south, point.latitude)
            north = maxOf(north, point.latitude)
            val lng = point.longitude
            if (west.isNaN()) {
                west = lng
                east = lng
            } else if (!containsLongitude(west, east, lng)) {
                if (eastwardSpan(lng, west) < eastwardSpan(east, lng)) west = lng else east = lng
            }
            return this
        }

        fun build(): LatLngBounds {
            check(!west.isNaN()) { "no included points" }
            return LatLngBounds(LatLng(south, west), LatLng(north, east))
        }
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()

        private fun eastwardSpan(from: Double, to: Double) = ((to - from) % 360.0 + 360.0) % 360.0

        private fun containsLongitude(west: Double, east: Double, lng: Double) =
            if (west <= east) lng in west..east else lng >= west || lng <= east
    }
}
