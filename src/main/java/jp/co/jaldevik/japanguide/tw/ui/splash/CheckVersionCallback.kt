/*
 * Retrofit callback for the version request that chooses the splash screen's next step: either an
 * update alert set up by UpdateAlertConfig or SplashActivity.checkCredetial.
 */
package jp.co.jaldevik.japanguide.tw.ui.splash

import jp.co.jaldevik.japanguide.tw.R
import jp.co.jaldevik.japanguide.tw.model.remote.version.VersionResponse

import org.jetbrains.anko.alert

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Result of the version check. A non-zero update_type means this version must be updated: the
 * update prompt is shown and cannot be skipped. Otherwise, and when the check cannot be made, the
 * flow goes on to the credential check, as it does offline (a stored credential opens the top
 * screen; without one CredentialListener asks the server and tells the user if that fails).
 */
class CheckVersionCallback(val activity: SplashActivity) : Callback<VersionResponse> {

    override fun onResponse(call: Call<VersionResponse>, response: Response<VersionResponse>) {
        // A finishing activity must not show a dialog or continue the flow, so a late reply is
        // ignored.
        if (activity.isFinishing) return
        val body = response.body()
        // Example: update_type 1 shows the alert. A value of 0, an error status or an empty body
        // all go on to checkCredetial.
        if (response.isSuccessful && body != null && body.update_type != 0) {
            activity.alert(activity.getString(R.string.update_app_message), null, UpdateAlertConfig(this)).show()
        } else {
            activity.checkCredetial()
        }
    }

    override fun onFailure(call: Call<VersionResponse>, t: Throwable) {
        if (activity.isFinishing) return
        activity.checkCredetial()
    }
}
