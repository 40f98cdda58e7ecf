/*
 * Location timing: updates every 300 s, no faster than every 150 s, and a 10-minute wait;
 * geofences are capped at 20 points within 50 km.
 */
package jp.co.jaldevik.japanguide.tw

object GeoPushConfig {
    const val CHECK_CHANGE_DATE = true
    const val DEBUG = false
    const val FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS: Long = 1000 * 150
    const val UPDATE_INTERVAL_IN_MILLISECONDS: Long = 1000 * 300
    const val MAX_WAIT_TIME: Long = 1000 * 60 * 10
    const val MAX_GEOFENCE_POINTS = 20
    const val MAX_RADIUS_IN_KM = 50.0
}
