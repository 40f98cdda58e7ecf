/*
 * Chains two asynchronous steps. The Firebase task delivers the instance id to onSuccess, which
 * starts CredentialApi. Its Retrofit callback then stores the credential and moves SplashActivity
 * on. Every failure path ends in showFailure, which shows one alert and does not retry.
 */
package jp.co.jaldevik.japanguide.tw.ui.splash

import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.iid.InstanceIdResult

import jp.co.jaldevik.japanguide.tw.R
import jp.co.jaldevik.japanguide.tw.model.remote.credential.CredentialApi
import jp.co.jaldevik.japanguide.tw.model.remote.credential.CredentialResponse
import jp.co.jaldevik.japanguide.tw.utility.DGSharedPreferences
import jp.co.jaldevik.japanguide.tw.utility.Utility

import org.jetbrains.anko.alert

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Takes the Firebase instance id token and asks the app server for a credential with it as the
 * push token. The credential is stored under KEY_TOKEN, which the API clients then send, the
 * device language is registered, and the top screen opens. Without a credential, or when the
 * instance id cannot be had, the user is told and the splash screen stays.
 */
class CredentialListener(private val activity: SplashActivity) : OnSuccessListener<InstanceIdResult>, OnFailureListener {

    override fun onFailure(e: Exception) {
        showFailure()
    }

    override fun onSuccess(result: InstanceIdResult) {
        val credentialApi = CredentialApi(Utility.getVersionName(activity), result.token)
        credentialApi.requestAsync(object : Callback<CredentialResponse> {
            override fun onResponse(call: Call<CredentialResponse>, response: Response<CredentialResponse>) {
                val body = response.body()
                // An empty credential counts as a failure, the same as an error status or a
                // missing body.
                if (response.isSuccessful && body != null && body.credential.isNotEmpty()) {
                    // Stored first, so later calls through the token clients send it.
                    DGSharedPreferences.setPreferences(DGSharedPreferences.KEY_TOKEN, body.credential)
                    // sendLanguage runs even if the activity is finishing; only the screen change
                    // is skipped.
                    activity.sendLanguage()
                    if (!activity.isFinishing) {
                        activity.gotoTopScreen()
                    }
                } else {
                    showFailure()
                }
            }

            override fun onFailure(call: Call<CredentialResponse>, t: Throwable) {
                showFailure()
            }
        })
    }

    /**
     * Shared by the instance id failure, the HTTP failure and the unusable response, so all three
     * show the same no-internet message.
     */
    private fun showFailure() {
        if (!activity.isFinishing) {
            activity.alert(activity.getString(R.string.no_internet_connection), null, OkAlertConfig).show()
        }
    }
}
