// Stand-in for play-services-location (GeofencingClient): the geofencing service lives in Google Play
// services (a device service), which no machine here has. This client keeps the process's geofences and
// checks them against each fix of the platform android.location.LocationManager (under Robolectric,
// ShadowLocationManager.simulateLocation), sending a geofence's PendingIntent with what
// GeofencingEvent.fromIntent reads. Tasks are the real play-services-tasks ones.
package com.google.android.gms.location

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/**
 * Only addGeofences is offered; the library's removeGeofences, by request ids or by PendingIntent,
 * are missing, so geofences leave only on expiry, a cancelled PendingIntent or location going off.
 */
class GeofencingClient internal constructor(context: Context) {
    private val context: Context = context.applicationContext

    /**
     * Adds (or, for a known request id, replaces) the geofences; their transitions are sent with the
     * PendingIntent. Fails with an ApiException of a GeofenceStatusCodes code when location is off or a
     * limit is passed.
     */
    fun addGeofences(request: GeofencingRequest, pendingIntent: PendingIntent): Task<Void> {
        LocationSource.checkPermission(context, fineOnly = true)
        return GeofenceStore.add(context, request, pendingIntent)
    }
}

/** A kept geofence and where the device was for it at the last fix (null: no fix since it was added). */
private class Entry(val geofence: Geofence, val pendingIntent: PendingIntent, val initialTrigger: Int, val expiresAt: Long) {
    var inside: Boolean? = null
}

/** The geofences of the process, as the real service keeps them for the app. */
private object GeofenceStore {
    private const val MAX_GEOFENCES = 100
    private const val MAX_PENDING_INTENTS = 5

    private val entries = LinkedHashMap<String, Entry>()
    private var context: Context? = null
    private var listener: LocationListener? = null

    fun add(context: Context, request: GeofencingRequest, pendingIntent: PendingIntent): Task<Void> {
        if (!LocationSource.anyProviderEnabled(context)) return failure(GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE)
        if ((entries.keys + request.geofences.map { it.requestId }).size > MAX_GEOFENCES) {
            return failure(GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES)
        }
        if ((entries.values.map { it.pendingIntent } + pendingIntent).toSet().size > MAX_PENDING_INTENTS) {
            return failure(GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS)
        }
        val now = SystemClock.elapsedRealtime()
        for (geofence in request.geofences) {
            val expiresAt = if (geofence.expirationDuration < 0) Long.MAX_VALUE else now + geofence.expirationDuration
            entries.remove(geofence.requestId)
            entries[geofence.requestId] = Entry(geofence, pendingIntent, request.initialTrigger, expiresAt)
        }
        start(context)
        // Where the device already is counts at once, as the initial trigger says.
        Handler(Looper.getMainLooper()).post {
            val location = LocationSource.lastLocation(context)
            if (location != null) onFix(location)
        }
        return Tasks.forResult<Void>(null)
    }

    fun remove(predicate: (Entry) -> Boolean) {
        entries.values.removeAll(predicate)
        stopIfEmpty()
    }

    private fun failure(statusCode: Int): Task<Void> = Tasks.forException(ApiException(Status(statusCode)))

    private fun start(context: Context) {
        if (listener != null) return
        val appContext = context.applicationContext
        val newListener = object : LocationListener {
            override fun onLocationChanged(location: Location) = onFix(location)

            override fun onProviderDisabled(provider: String) {
                if (!LocationSource.anyProviderEnabled(appContext)) notAvailable()
            }
        }
        this.context = appContext
        listener = newListener
        LocationSource.listen(appContext, newListener, Looper.getMainLooper())
    }

    private fun stopIfEmpty() {
        val current = listener ?: return
        if (entries.isNotEmpty()) return
        LocationSource.stop(context!!, current)
        listener = null
    }

    /** Checks every geofence against the fix and sends one intent per PendingIntent and transition. */
    private fun onFix(location: Location) {
        val now = SystemClock.elapsedRealtime()
        // Expired geofences are dropped only when a fix arrives, whereas the service removes them
        // at their expiry time whether or not a fix comes.
        entries.values.removeAll { it.expiresAt <= now }
        val events = LinkedHashMap<Pair<PendingIntent, Int>, MutableList<Geofence>>()
        for (entry in entries.values) {
            val geofence = entry.geofence
            val distance = FloatArray(1)
            Location.distanceBetween(location.latitude, location.longitude, geofence.latitude, geofence.longitude, distance)
            val inside = distance[0] <= geofence.radius
            val transitions = ArrayList<Int>()
            when (entry.inside) {
                null -> if (inside) {
                    if (entry.initialTrigger and GeofencingRequest.INITIAL_TRIGGER_ENTER != 0) transitions.add(Geofence.GEOFENCE_TRANSITION_ENTER)
                } else if (entry.initialTrigger and GeofencingRequest.INITIAL_TRIGGER_EXIT != 0) {
                    transitions.add(Geofence.GEOFENCE_TRANSITION_EXIT)
                }
                false -> if (inside) transitions.add(Geofence.GEOFENCE_TRANSITION_ENTER)
                true -> if (!inside) transitions.add(Geofence.GEOFENCE_TRANSITION_EXIT)
            }
            entry.inside = inside
            for (transition in transitions) {
                if (geofence.transitionTypes and transition != 0) {
                    events.getOrPut(entry.pendingIntent to transition) { ArrayList() }.add(geofence)
                }
            }
        }
        stopIfEmpty()
        for ((key, geofences) in events) {
            send(key.first, GeofencingEvent.transitionIntent(key.second, geofences))
        }
    }

    /** Location went off: like the real service, the app is told and its geofences are dropped. */
    private fun notAvailable() {
        val intents = entries.values.map { it.pendingIntent }.distinct()
        entries.clear()
        val appContext = context ?: return
        stopIfEmpty()
        for (pendingIntent in intents) {
            send(pendingIntent, GeofencingEvent.errorIntent(GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE), appContext)
        }
    }

    private fun send(pendingIntent: PendingIntent, fillIn: Intent, appContext: Context? = context) {
        try {
            pendingIntent.send(appContext, 0, fillIn)
        } catch (e: PendingIntent.CanceledException) {
            remove { it.pendingIntent == pendingIntent }
        }
    }
}
