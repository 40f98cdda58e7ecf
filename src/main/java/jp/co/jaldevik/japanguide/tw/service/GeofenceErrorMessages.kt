/*
 * Maps geofencing failures to short fixed strings for logging. The exception overload unwraps an
 * ApiException's status code and hands it to the code overload, and any other exception type
 * yields "unknown_geofence_error".
 */
package jp.co.jaldevik.japanguide.tw.service

import android.content.Context
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.location.GeofenceStatusCodes

/**
 * GeofenceStatusCodes をデバッグ用のエラーメッセージに変換します
 */
object GeofenceErrorMessages {

    /**
     * 例外に対応するエラーメッセージを返します
     * @param context 通知対象のcontext
     * @param e Geofence指定中例外
     * @return エラーメッセージ
     */
    fun getErrorString(context: Context, e: Exception): String {
        return if (e is ApiException) {
            getErrorString(context, e.statusCode)
        } else {
            "unknown_geofence_error"
        }
    }

    /**
     * エラーコードに対応するエラーメッセージを返します
     * @param context 通知対象のcontext
     * @param errorCode エラーコード
     * @return エラーメッセージ
     */
    fun getErrorString(context: Context, errorCode: Int): String {
        // Three GeofenceStatusCodes get their own string. Every other code, including unrecognised
        // values, returns "unknown_geofence_error".
        when (errorCode) {
            GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE -> return "geofence_not_available"
            GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES -> return "geofence_too_many_geofences"
            GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS -> return "geofence_too_many_pending_intents"
            else -> return "unknown_geofence_error"

        }
    }
}
