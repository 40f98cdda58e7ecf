/*
 * Context extensions for location: one checks the runtime fine-location permission, the other
 * whether the GPS or network provider is switched on.
 */
package jp.co.jaldevik.japanguide.tw.utility

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.support.v4.content.ContextCompat

/** True when fine location is granted. The plain form checkLocationPermissions(context) is in CheckLocationPermissions.kt. */
fun Context.checkLocationPermissions(): Boolean =
    ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

/**
 * True when either provider is on, so network-only location counts. This is separate from
 * permission, which checkLocationPermissions covers.
 */
fun Context.isLocationServiceEnabled(): Boolean {
    val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
    return manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
            manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
}
