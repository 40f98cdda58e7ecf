// Stand-in for play-services-location: the fused location and geofencing services live in Google Play
// services (a device service), which no machine here has. This part reads fixes from the platform's
// android.location.LocationManager instead (under Robolectric, set with ShadowLocationManager).
package com.google.android.gms.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper

/** The platform side shared by the fused location client and the geofencing client. */
internal object LocationSource {
    /** GPS first; the other providers the platform has are listened to as well. */
    private val PROVIDERS = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.FUSED_PROVIDER)

    /** The application's LocationManager, so every client reads the same one. */
    fun manager(context: Context): LocationManager =
        context.applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    fun providers(context: Context): List<String> {
        val all = manager(context).allProviders
        return PROVIDERS.filter { it in all }
    }

    fun anyProviderEnabled(context: Context): Boolean {
        val manager = manager(context)
        return providers(context).any { manager.isProviderEnabled(it) }
    }

    /** Like the real services, a caller without a location permission gets a SecurityException. */
    fun checkPermission(context: Context, fineOnly: Boolean = false) {
        val fine = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val coarse = context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        if (!fine && (fineOnly || !coarse)) {
            throw SecurityException(if (fineOnly) "Client must have ACCESS_FINE_LOCATION permission"
                else "Client must have ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION permission")
        }
    }

    /** The newest last-known fix of the providers (by fix time; GPS wins a tie), or null. */
    fun lastLocation(context: Context): Location? {
        val manager = manager(context)
        return providers(context).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
    }

    /** Every fix of every provider goes to the listener, on the looper, none sooner than minTimeMs after that provider's last one. */
    fun listen(context: Context, listener: LocationListener, looper: Looper, minTimeMs: Long = 0L) {
        val manager = manager(context)
        for (provider in providers(context)) {
            manager.requestLocationUpdates(provider, minTimeMs, 0f, listener, looper)
        }
    }

    fun stop(context: Context, listener: LocationListener) {
        manager(context).removeUpdates(listener)
    }
}
