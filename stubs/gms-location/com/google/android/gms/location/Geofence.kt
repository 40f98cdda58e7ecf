// Stand-in for play-services-location (Geofence): the geofencing service lives in Google Play services
// (a device service); the stand-in GeofencingClient checks these circles against the platform's fixes.
package com.google.android.gms.location

import android.os.Bundle

/** A circle around a point; the transitions it reports are a mask of GEOFENCE_TRANSITION_*. */
class Geofence private constructor(
    val requestId: String,
    internal val latitude: Double,
    internal val longitude: Double,
    internal val radius: Float,
    internal val transitionTypes: Int,
    internal val expirationDuration: Long
) {
    internal fun toBundle(): Bundle = Bundle().apply {
        putString("requestId", requestId)
        putDouble("latitude", latitude)
        putDouble("longitude", longitude)
        putFloat("radius", radius)
        putInt("transitionTypes", transitionTypes)
        putLong("expirationDuration", expirationDuration)
    }

    override fun toString(): String = "Geofence[$requestId ($latitude, $longitude) r=$radius types=$transitionTypes]"

    class Builder {
        private var requestId: String? = null
        private var latitude = 0.0
        private var longitude = 0.0
        private var radius = 0f
        private var hasRegion = false
        private var transitionTypes = 0
        private var expirationDuration: Long? = null

        fun setRequestId(requestId: String?): Builder = apply { this.requestId = requestId }

        fun setCircularRegion(latitude: Double, longitude: Double, radius: Float): Builder = apply {
            require(latitude in -90.0..90.0 && longitude in -180.0..180.0) { "Invalid latitude or longitude" }
            require(radius > 0f) { "Invalid radius: $radius" }
            this.latitude = latitude
            this.longitude = longitude
            this.radius = radius
            hasRegion = true
        }

        /** Milliseconds from when the geofence is added (negative: it never expires). */
        fun setExpirationDuration(durationMillis: Long): Builder = apply { expirationDuration = durationMillis }

        fun setTransitionTypes(transitionTypes: Int): Builder = apply { this.transitionTypes = transitionTypes }

        fun build(): Geofence {
            val id = requireNotNull(requestId) { "Request ID not set." }
            require(transitionTypes != 0) { "Transitions types not set." }
            require(hasRegion) { "Geofence region not set." }
            val expiration = requireNotNull(expirationDuration) { "Expiration not set." }
            return Geofence(id, latitude, longitude, radius, transitionTypes, expiration)
        }
    }

    /**
     * Only enter and exit exist here; the library also has GEOFENCE_TRANSITION_DWELL and
     * NEVER_EXPIRE, and its builder has setLoiteringDelay.
     */
    companion object {
        const val GEOFENCE_TRANSITION_ENTER = 1
        const val GEOFENCE_TRANSITION_EXIT = 2

        internal fun fromBundle(b: Bundle): Geofence = Geofence(
            b.getString("requestId") ?: "", b.getDouble("latitude"), b.getDouble("longitude"), b.getFloat("radius"),
            b.getInt("transitionTypes"), b.getLong("expirationDuration")
        )
    }
}
