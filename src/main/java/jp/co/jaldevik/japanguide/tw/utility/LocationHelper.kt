/*
 * Fills the shared position asynchronously. getLocation returns at once, and Constant.CURRENT_LAT,
 * CURRENT_LON and GPS_ON change only later, in the success listener, so readers must cope with
 * them not being set yet. The companion's haversine distance needs no fix at all.
 */
package jp.co.jaldevik.japanguide.tw.utility

import android.annotation.SuppressLint
import android.content.Context
import com.google.android.gms.location.LocationServices
import jp.co.jaldevik.japanguide.tw.Constant
import jp.co.jaldevik.japanguide.tw.model.remote.BaseResponse
import jp.co.jaldevik.japanguide.tw.model.remote.position.PositionApi
import jp.co.jaldevik.japanguide.tw.model.remote.position.PositionRequest
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Takes the current fix from the fused location client into Constant.CURRENT_LAT / CURRENT_LON
 * (read by the sorts, distance labels and PopupSort) and reports it to the server while a
 * credential is stored.
 */
class LocationHelper(context: Context) {
    private val mClient = LocationServices.getFusedLocationProviderClient(context)
    private val mContext = context

    @SuppressLint("MissingPermission")
    fun getLocation() {
        // Without fine-location permission nothing is requested and the shared values stay as they
        // were.
        if (!checkLocationPermissions(mContext)) return
        mClient.lastLocation.addOnSuccessListener { location ->
            if (location == null) return@addOnSuccessListener
            Constant.CURRENT_LAT = location.latitude
            Constant.CURRENT_LON = location.longitude
            Constant.GPS_ON = true
            val token = DGSharedPreferences.getPreferences(DGSharedPreferences.KEY_TOKEN, "")
            // The position is sent only while a token is stored, and the request's outcome is
            // ignored.
            if (!token.isNullOrEmpty()) {
                val request = PositionRequest()
                request.latitude = location.latitude.toString()
                request.longitude = location.longitude.toString()
                PositionApi(request).requestAsync(object : Callback<BaseResponse> {
                    override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {}
                    override fun onFailure(call: Call<BaseResponse>, t: Throwable) {}
                })
            }
        }
    }

    companion object {
        private const val EARTH_RADIUS_KM = 6371.0

        /** Great-circle (haversine) distance between two points, in km. */
        fun getDistanceFromLatLonInKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
            val dLat = Math.toRadians(lat2 - lat1)
            val dLon = Math.toRadians(lon2 - lon1)
            val a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                    Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
                    Math.sin(dLon / 2) * Math.sin(dLon / 2)
            // Identical points give a = 0 and so 0 km; the test expects about 403 km for Tokyo to
            // Osaka.
            return EARTH_RADIUS_KM * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))
        }
    }
}
