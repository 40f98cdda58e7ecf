// Stand-in for com.akexorcist.googledirection.GoogleDirection (GoogleDirectionLibrary, before
// 1.2.0): the library is not served, and the Directions server plans routes over a road network
// (it would outgrow all its callers). execute answers with one route of one leg: the straight line
// from start to end, its great-circle distance and a duration at the transport mode's speed. The
// texts are in English whatever the language; no server key is needed.
package com.akexorcist.googledirection

import android.os.Handler
import android.os.Looper
import com.akexorcist.googledirection.model.Direction
import com.akexorcist.googledirection.model.Info
import com.akexorcist.googledirection.model.Leg
import com.akexorcist.googledirection.model.Route
import com.google.android.gms.maps.model.LatLng
import org.json.JSONObject
import java.util.Locale
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Unlike the library, which sends the request with its server key to the Directions service and
 * passes back that service's JSON response as the raw body, execute works everything out locally
 * and ignores the key. A missing origin or destination, or an unknown mode, gives an
 * INVALID_REQUEST direction; otherwise it gives one leg of eleven evenly spaced points. Both
 * outcomes go to onDirectionSuccess, and the raw body is only a small JSON summary of status,
 * mode, language, distance and duration.
 */
object GoogleDirection {

    @JvmStatic
    fun withServerKey(serverKey: String): Request = Request()

    class Request internal constructor() {
        private var origin: LatLng? = null
        private var destination: LatLng? = null
        private var mode = "driving"
        private var language = "en"

        fun from(origin: LatLng): Request = apply { this.origin = origin }
        fun to(destination: LatLng): Request = apply { this.destination = destination }
        fun transportMode(mode: String): Request = apply { this.mode = mode }
        fun language(language: String): Request = apply { this.language = language }

        /** Answers on the main looper. */
        fun execute(callback: DirectionCallback) {
            val start = origin
            val end = destination
            val speed = SPEED_KMH[mode]
            val (direction, rawBody) = when {
                start == null || end == null -> failure("origin and destination are required")
                speed == null -> failure("unknown transport mode: $mode")
                else -> straightLine(start, end, speed)
            }
            Handler(Looper.getMainLooper()).post { callback.onDirectionSuccess(direction, rawBody) }
        }

        private fun failure(message: String): Pair<Direction, String> {
            val body = JSONObject().put("status", "INVALID_REQUEST").put("error_message", message)
            return Direction("INVALID_REQUEST", emptyList(), message) to body.toString()
        }

        private fun straightLine(start: LatLng, end: LatLng, speedKmh: Double): Pair<Direction, String> {
            val points = ArrayList<LatLng>()
            for (i in 0..SEGMENTS) {
                val f = i.toDouble() / SEGMENTS
                points.add(LatLng(start.latitude + (end.latitude - start.latitude) * f,
                        start.longitude + (end.longitude - start.longitude) * f))
            }
            val metres = greatCircleMetres(start, end)
            val seconds = (metres / 1000.0 / speedKmh * 3600.0).roundToLong()
            val distance = Info(metres.roundToLong().toString(), distanceText(metres))
            val duration = Info(seconds.toString(), durationText(seconds))
            val leg = Leg(points, distance, duration)
            val body = JSONObject()
                    .put("status", "OK")
                    .put("mode", mode)
                    .put("language", language)
                    .put("distance", JSONObject().put("value", distance.value.toLong()).put("text", distance.text))
                    .put("duration", JSONObject().put("value", duration.value.toLong()).put("text", duration.text))
            return Direction("OK", listOf(Route(listOf(leg))), null) to body.toString()
        }
    }

    private const val SEGMENTS = 10
    private const val EARTH_RADIUS_M = 6371008.8
    private val SPEED_KMH = mapOf("walking" to 4.8, "bicycling" to 15.0, "driving" to 40.0, "transit" to 30.0)

    private fun greatCircleMetres(a: LatLng, b: LatLng): Double {
        val lat1 = Math.toRadians(a.latitude)
        val lat2 = Math.toRadians(b.latitude)
        val dLat = lat2 - lat1
        val dLng = Math.toRadians(b.longitude - a.longitude)
        val h = sin(dLat / 2) * sin(dLat / 2) + cos(lat1) * cos(lat2) * sin(dLng / 2) * sin(dLng / 2)
        return 2 * EARTH_RADIUS_M * asin(sqrt(h.coerceIn(0.0, 1.0)))
    }

    private fun distanceText(metres: Double): String =
        if (metres < 1000) "${metres.roundToLong()} m" else String.format(Locale.US, "%.1f km", metres / 1000)

    private fun durationText(seconds: Long): String {
        val minutes = maxOf(1L, (seconds + 30) / 60)
        val hours = minutes / 60
        val rest = minutes % 60
        val minText = if (rest == 1L) "1 min" else "$rest mins"
        return when {
            hours == 0L -> minText
            rest == 0L -> if (hours == 1L) "1 hour" else "$hours hours"
            else -> (if (hours == 1L) "1 hour " else "$hours hours ") + minText
        }
    }
}
