/*
 * Shared globals for location state, key names, date formats and storage paths. Each formatter is
 * a single instance shared by all callers, and the var fields can be reassigned from anywhere.
 */
package jp.co.jaldevik.japanguide.tw

import android.os.Environment
import java.io.File
import java.text.SimpleDateFormat

public class Constant {
    companion object {
        var GPS_ON = false
        var CURRENT_LAT: Double? = null
        var CURRENT_LON: Double? = null
        val IS_ZOOM = "is_zoom"
        val APP_THAI_LANG = "th"
        var KEY_URL = "url"
        var KEY_SCREEN_NAME = "screen_name"
        val fullSdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        var dateSDF: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd")
        var appSDF = SimpleDateFormat("dd/MM/yyyy")
        var APP_PATH = "japanguide"
        val APP_DIR = Environment.getExternalStorageDirectory().toString() + File.separator + "JapanGuide"

        private val GEOFENCE_EXPIRATION_IN_HOURS: Long = 24

        /**
         * 24 × 60 × 60 × 1000 = 86,400,000 ms; the hours value is a Long, so the product is
         * computed as a Long.
         */
        val GEOFENCE_EXPIRATION_IN_MILLISECONDS = GEOFENCE_EXPIRATION_IN_HOURS * 60 * 60 * 1000
    }

}
