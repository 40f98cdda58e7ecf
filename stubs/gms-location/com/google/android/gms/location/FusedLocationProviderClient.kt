// Stand-in for play-services-location (FusedLocationProviderClient): the fused location service lives
// in Google Play services (a device service), which no machine here has. This client is fed by the
// platform android.location.LocationManager (under Robolectric, ShadowLocationManager's
// setLastKnownLocation / simulateLocation); Tasks are the real play-services-tasks ones.
package com.google.android.gms.location

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FusedLocationProviderClient internal constructor(context: Context) {
    private val context: Context = context.applicationContext

    /** The newest last-known fix of the GPS, network and fused providers; the result is null if none. */
    val lastLocation: Task<Location>
        get() {
            LocationSource.checkPermission(context)
            return Tasks.forResult<Location>(LocationSource.lastLocation(context))
        }

    /** Each fix goes to the callback as a LocationResult, on the looper (null: this thread's). */
    fun requestLocationUpdates(request: LocationRequest?, callback: LocationCallback, looper: Looper?): Task<Void> {
        LocationSource.checkPermission(context)
        register(callback, looper ?: Looper.myLooper() ?: Looper.getMainLooper(), request) { location ->
            callback.onLocationResult(LocationResult.create(listOf(location)))
        }
        return Tasks.forResult<Void>(null)
    }

    /** Each fix is sent with the PendingIntent; LocationResult.extractResult reads it from the intent. */
    fun requestLocationUpdates(request: LocationRequest?, pendingIntent: PendingIntent): Task<Void> {
        LocationSource.checkPermission(context)
        register(pendingIntent, Looper.getMainLooper(), request) { location ->
            val fillIn = Intent()
            LocationResult.create(listOf(location)).putInto(fillIn)
            try {
                pendingIntent.send(context, 0, fillIn)
            } catch (e: PendingIntent.CanceledException) {
                unregister(pendingIntent)
            }
        }
        return Tasks.forResult<Void>(null)
    }

    fun removeLocationUpdates(callback: LocationCallback): Task<Void> {
        unregister(callback)
        return Tasks.forResult<Void>(null)
    }

    fun removeLocationUpdates(pendingIntent: PendingIntent): Task<Void> {
        unregister(pendingIntent)
        return Tasks.forResult<Void>(null)
    }

    /**
     * A new request for the same callback or PendingIntent replaces the old one. As with the real
     * service, fixes come no closer together than the request's fastestInterval.
     */
    private fun register(key: Any, looper: Looper, request: LocationRequest?, deliver: (Location) -> Unit) {
        unregister(key)
        val listener = LocationListener { deliver(it) }
        registrations[key] = listener
        // Only fastestInterval is passed on: the request's interval and priority are ignored, so
        // fixes can come as often as fastestInterval allows, where the real service aims at the
        // requested interval.
        LocationSource.listen(context, listener, looper, request?.fastestInterval ?: 0L)
        // As the fused provider does with a fix in its cache, the newest known fix comes first.
        val last = LocationSource.lastLocation(context) ?: return
        Handler(looper).post {
            if (registrations[key] === listener) deliver(last)
        }
    }

    private fun unregister(key: Any) {
        val listener = registrations.remove(key) ?: return
        LocationSource.stop(context, listener)
    }

    companion object {
        /** Requests belong to the process, not to one client, like those kept by the real service. */
        private val registrations = HashMap<Any, LocationListener>()
    }
}
