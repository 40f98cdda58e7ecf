// Stand-in for play-services-location (GeofencingRequest): the geofencing service lives in Google Play
// services (a device service); see GeofencingClient.
package com.google.android.gms.location

/** Geofences to add, and which transitions fire for where the device already is when they are added. */
class GeofencingRequest private constructor(internal val geofences: List<Geofence>, internal val initialTrigger: Int) {

    class Builder {
        private val geofences = ArrayList<Geofence>()
        private var initialTrigger = INITIAL_TRIGGER_ENTER

        fun addGeofences(geofences: List<Geofence>): Builder = apply { this.geofences.addAll(geofences) }

        /** A mask of INITIAL_TRIGGER_*. */
        fun setInitialTrigger(initialTrigger: Int): Builder = apply { this.initialTrigger = initialTrigger }

        fun build(): GeofencingRequest {
            require(geofences.isNotEmpty()) { "No geofence has been added to this request." }
            return GeofencingRequest(ArrayList(geofences), initialTrigger)
        }
    }

    companion object {
        const val INITIAL_TRIGGER_ENTER = 1
        const val INITIAL_TRIGGER_EXIT = 2
    }
}
