/*
 * Splash screen that applies the stored or device language, waits three seconds and then hands
 * control to DelayedStartRunnable. The permission flow begins in checkLogin. It requests missing
 * location permissions, and storage permissions on older releases. Each result arrives in
 * onRequestPermissionsResult, which chains to the storage check and finally to
 * checkVersionAndCredential. That step either checks the app version online or goes to
 * checkCredetial, which opens TopActivity when a token is stored and otherwise fetches a Firebase
 * instance id through CredentialListener. The steps share mListPermission and
 * mListNeededPermission, which each check step resets, so the result handlers only see the
 * permissions of the latest request.
 */
package jp.co.jaldevik.japanguide.tw.ui.splash

import android.Manifest
import android.annotation.TargetApi
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat

import com.appsflyer.AppsFlyerLib
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessaging

import jp.co.jaldevik.japanguide.tw.BaseActivity
import jp.co.jaldevik.japanguide.tw.R
import jp.co.jaldevik.japanguide.tw.model.remote.language.UserLanguageApi
import jp.co.jaldevik.japanguide.tw.model.remote.language.UserLanguageRequest
import jp.co.jaldevik.japanguide.tw.model.remote.version.VersionApi
import jp.co.jaldevik.japanguide.tw.ui.top.SendLanguageCallback
import jp.co.jaldevik.japanguide.tw.ui.top.TopActivity
import jp.co.jaldevik.japanguide.tw.utility.DGSharedPreferences
import jp.co.jaldevik.japanguide.tw.utility.DialogHelper
import jp.co.jaldevik.japanguide.tw.utility.Utility

class SplashActivity : BaseActivity() {
    /**
     * Permissions the current check step inspects; checkLogin sets it per API level and the later
     * steps replace it with their own list.
     */
    var mListPermission = ArrayList<String>()
    /**
     * Request code for the first combined request from checkLogin, and for the one-at-a-time
     * re-requests of the permissions still missing after it.
     */
    internal val REQUEST_PERMISSION = 100
    private val REQUEST_PERMISSION_LOCATION = 101
    private val REQUEST_PERMISSION_BACKGROUND_LOCATION = 102
    private val REQUEST_PERMISSION_STORAGE = 103
    /**
     * Permissions from the current step that are not yet granted; result handlers remove the
     * granted ones, and a non-empty remainder is requested again, one entry at a time.
     */
    internal var mListNeededPermission = ArrayList<String>()
    /**
     * Request code for the overlay settings screen, matched in onActivityResult.
     */
    val ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE: Int = 5469

    /**
     * Set by openGooglePlay so that returning to this screen makes onResume run checkCredetial.
     */
    var mIsCheckVersion: Boolean = false
    var mIsShowDialogExplanationPermission: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        AppsFlyerLib.getInstance().sendDeepLinkData(this)

        //check permission
        mListPermission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            arrayListOf(
                "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_BACKGROUND_LOCATION"
            )
        } else {
            arrayListOf(
                "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.READ_EXTERNAL_STORAGE"
            )
        }

        // Language priority: a temp language wins, then the saved language, then the device
        // language. For example, if the temp value is empty and a saved value exists, the saved
        // value goes through Utility.getLocale.
        val locale = DGSharedPreferences.getPreferences(DGSharedPreferences.KEY_LANG, "")
        // This read has no default, so the result may be null; isNullOrEmpty below treats null the
        // same as empty.
        val tempLocale = DGSharedPreferences.getPreferences(DGSharedPreferences.KEY_LANG_TEMP)

        if (tempLocale.isNullOrEmpty()) {
            if (locale.isNullOrEmpty()) {
                val deviceLocale = Utility.getDeviceLanguage()
                setDefaultLanguage(deviceLocale)
            } else {
                val selectedLang = Utility.getLocale(locale)
                setDefaultLanguage(selectedLang)
            }
        } else {
            val selectedLang = Utility.getLocale(tempLocale)
            setDefaultLanguage(selectedLang)
        }

        //Check if show dialog explain permission
        mIsShowDialogExplanationPermission = DGSharedPreferences.getPreferences(
            DGSharedPreferences.KEY_IS_SHOW_PERMISSION_EXPLAINATION, true
        )

        // Posted on the handler of the thread running onCreate; the runnable receives this
        // activity after 3000 ms.
        Handler().postDelayed(DelayedStartRunnable(this@SplashActivity), 3000L)
    }

    override fun onResume() {
        super.onResume()
        // True only after openGooglePlay; on return the version check is skipped and the
        // credential check runs directly.
        if (mIsCheckVersion) {
            checkCredetial()
        }
    }

    /**
     * Entry point of the permission flow. Below API 22 the permission checks are skipped and the
     * version and credential step runs at once.
     */
    fun checkLogin() {
        if (Build.VERSION.SDK_INT >= 22) {
            for (p in mListPermission) {
                val result = ContextCompat.checkSelfPermission(this, p)
                if (result != PackageManager.PERMISSION_GRANTED) {
                    mListNeededPermission.add(p)
                }
            }
            //Show Permission Request
            if (mListNeededPermission.size > 0) {
                // API 29+ case where only background location is missing and the system asks for a
                // rationale. Fine location is put first so both go into one request. An
                // explanation dialog is shown, and its OK button sends the request under the
                // background code, whose result moves on to the storage check whether it was
                // granted or not.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    && mListNeededPermission.size == 1
                    && mListNeededPermission.contains("android.permission.ACCESS_BACKGROUND_LOCATION")
                    && shouldShowRequestPermissionRationale("android.permission.ACCESS_BACKGROUND_LOCATION")) {
                    mListNeededPermission.add(0, "android.permission.ACCESS_FINE_LOCATION")
                    DialogHelper.showAlertDialog(
                        this@SplashActivity,
                        getString(R.string.location_permission_explanation_content_2),
                        getString(R.string.location_permission_explanation_title_2),
                        getString(R.string.ok),
                        DialogInterface.OnClickListener { _, _ ->
                            ActivityCompat.requestPermissions(this@SplashActivity, mListNeededPermission.toTypedArray(), REQUEST_PERMISSION_BACKGROUND_LOCATION)
                        }, false
                    )
                } else {
                    // General case: every missing permission is requested at once under
                    // REQUEST_PERMISSION.
                    ActivityCompat.requestPermissions(this, mListNeededPermission.toTypedArray(), REQUEST_PERMISSION)
                }
            } else {
                // All listed permissions are granted. On API 29+ storage was not in the list, so
                // it is checked next. Below 29 it already was, so the flow continues straight
                // away.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    checkAndRequestStoragePermission()
                } else {
                    checkVersionAndCredential()
                }
            }

        } else {
            checkVersionAndCredential()
        }
    }

    /**
     * When online, the version check runs and CheckVersionCallback decides the next step; when
     * offline, it goes straight to the credential check.
     */
    private fun checkVersionAndCredential() {
        if (Utility.isNetworkAvailable(this@SplashActivity)) {
            checkVersion()
        } else {
            checkCredetial()
        }
    }

    private fun checkAndRequestDebugOverlayPermission() {
        if (!Settings.canDrawOverlays(this@SplashActivity)) {
            val intent = Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION",
                Uri.parse("package:" + packageName))
            startActivityForResult(intent, ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE)
        } else {
            checkVersionAndCredential()
        }
    }

    /**
     * Replaces the shared lists with background location only. If it is missing, an explanation
     * dialog's OK button requests it under the background code. Otherwise the flow moves on to
     * storage.
     */
    @TargetApi(Build.VERSION_CODES.R)
    private fun checkAndRequestBackgroundLocationPermission() {
        val permissionsNeeded = ArrayList<String>()

        // Cleared first so the result handling and the dialog see only this step's permission.
        mListNeededPermission.clear()
        mListPermission.clear()
        mListPermission = arrayListOf(
            "android.permission.ACCESS_BACKGROUND_LOCATION"
        )

        for (p in mListPermission) {
            val result = ContextCompat.checkSelfPermission(this, p)

            if (result != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(p)
            }
        }
        //Show Permission Request
        mListNeededPermission = permissionsNeeded

        if (mListNeededPermission.size > 0) {
                    DialogHelper.showAlertDialog(
                            this@SplashActivity,
                            getString(R.string.location_permission_explanation_content_2),
                            getString(R.string.location_permission_explanation_title_2),
                            getString(R.string.ok),
                            DialogInterface.OnClickListener { _, _ ->
                                ActivityCompat.requestPermissions(this@SplashActivity, mListNeededPermission.toTypedArray(), REQUEST_PERMISSION_BACKGROUND_LOCATION)
                            }, false
                    )
        } else {
            checkAndRequestStoragePermission()
        }
    }

    /**
     * Same pattern for write and read external storage under REQUEST_PERMISSION_STORAGE; if
     * neither is missing, the flow continues to the version and credential step.
     */
    private fun checkAndRequestStoragePermission() {
        val permissionsNeeded = ArrayList<String>()

        // Reset so that REQUEST_PERMISSION_STORAGE results are matched only against the two
        // storage permissions.
        mListNeededPermission.clear()
        mListPermission.clear()
        mListPermission = arrayListOf(
                "android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.READ_EXTERNAL_STORAGE"
        )

        for (p in mListPermission) {
            val result = ContextCompat.checkSelfPermission(this, p)

            if (result != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(p)
            }
        }
        //Show Permission Request
        mListNeededPermission = permissionsNeeded

        if (mListNeededPermission.size > 0) {
            ActivityCompat.requestPermissions(this, mListNeededPermission.toTypedArray(), REQUEST_PERMISSION_STORAGE)
        } else {
            checkVersionAndCredential()
        }
    }

    fun gotoTopScreen() {
        // The subscription result goes to TopicSubscribeCompleteListener; navigation does not wait
        // for it, and finish removes the splash screen from the back stack.
        FirebaseMessaging.getInstance().subscribeToTopic("/topics/message_android").addOnCompleteListener(TopicSubscribeCompleteListener)
        val intent = Intent(this@SplashActivity, TopActivity::class.java)
        startActivity(intent)
        finish()
    }

    /**
     * A stored token goes to the top screen. An empty token while online fetches credentials. An
     * empty token while offline does nothing, and the splash screen stays open.
     */
    fun checkCredetial() {
        val token = DGSharedPreferences.getPreferences(DGSharedPreferences.KEY_TOKEN, "")
        if (token!!.isEmpty()) {
            if (Utility.isNetworkAvailable(this@SplashActivity)) {
                getCredential()
            }
        } else {
            gotoTopScreen()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        if (requestCode == REQUEST_PERMISSION) {
            // Received permission result for permission
            // Checking whether user granted the permission or not.
            if (grantResults.isNotEmpty()) {
                var showExplanationPermission = false
                // Holds the name, not a position, of the denied permission that decides the
                // explanation branch; it starts as the first requested permission.
                var permissionExplanationIndex: String? = permissions[0]
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    // API 29+: if exactly fine location is granted and background location is
                    // denied, the explanation dialog asks again under REQUEST_PERMISSION_LOCATION
                    // using the still-unchanged needed list. Any other outcome, including all
                    // granted or fine location denied, continues to the storage check.
                    if (grantResults.size == 2
                       && permissions.size == 2
                       && grantResults[0] == PackageManager.PERMISSION_GRANTED
                       && permissions[0] == "android.permission.ACCESS_FINE_LOCATION"
                       && grantResults[1] != PackageManager.PERMISSION_GRANTED
                       && permissions[1] == "android.permission.ACCESS_BACKGROUND_LOCATION") {
                            DialogHelper.showAlertDialog(
                                    this@SplashActivity,
                                    getString(R.string.location_permission_explanation_content_2),
                                    getString(R.string.location_permission_explanation_title_2),
                                    getString(R.string.ok),
                                    DialogInterface.OnClickListener { _, _ ->
                                        ActivityCompat.requestPermissions(this@SplashActivity, mListNeededPermission.toTypedArray(), REQUEST_PERMISSION_LOCATION)
                                    }, false
                            )
                    } else {
                        checkAndRequestStoragePermission()
                    }
                } else {
                    // Below API 29, a denied fine location never blocks the flow. It is removed
                    // like a granted permission. Only a denied storage permission sets the
                    // explanation flag, and the last denied name wins. Example: results [fine
                    // denied, write granted, read granted] leave the needed list empty, so the
                    // version check runs.
                    if (grantResults[0] != PackageManager.PERMISSION_GRANTED
                        && permissions[0] != "android.permission.ACCESS_FINE_LOCATION"
                    ) {
                        showExplanationPermission = true
                    } else {
                        for (i in 0..grantResults.lastIndex) {
                            if (grantResults.get(i) != PackageManager.PERMISSION_GRANTED
                                && permissions[i] != "android.permission.ACCESS_FINE_LOCATION"
                            ) {
                                showExplanationPermission = true
                                permissionExplanationIndex = permissions[i]
                            } else {
                                mListNeededPermission.remove(permissions[i])
                            }
                        }
                    }

                    // With no blocking denial, an empty list continues the flow, and a non-empty
                    // list re-requests only its first entry under the same code.
                    if (!showExplanationPermission) {
                        if (mListNeededPermission.size == 0) {
                            checkVersionAndCredential()
                        } else if (mListNeededPermission.size > 0) {
                            ActivityCompat.requestPermissions(this@SplashActivity, Array<String>(1) { mListNeededPermission.get(0) }, REQUEST_PERMISSION)
                        }
                    } else {
                        //show dialog permission explaination
                        when (permissionExplanationIndex) {
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE -> {
                                finishAffinity()
                            }
                        }
                    }
                }
            }
        } else if (requestCode == REQUEST_PERMISSION_LOCATION
            || requestCode == REQUEST_PERMISSION_BACKGROUND_LOCATION) {
                // Any non-empty result, granted or denied, moves on to storage; an empty result,
                // as when a request is interrupted, stops the flow here.
                if (grantResults.isNotEmpty()) {
                    checkAndRequestStoragePermission()
                }
        } else if (requestCode == REQUEST_PERMISSION_STORAGE) {
            // Received permission result for permission
            // Checking whether user granted the permission or not.
            if (grantResults.isNotEmpty()) {
                // Storage results: a denied first entry forces the explanation branch with that
                // name. Otherwise, granted entries are removed and the last denied name is kept.
                // Example: [write granted, read denied] sets the flag with read, which leads to
                // finishAffinity.
                var showExplanationPermission = false
                var permissionExplanationIndex: String? = permissions[0]
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    showExplanationPermission = true
                } else {
                    for (i in 0..grantResults.lastIndex) {
                        if (grantResults.get(i) == PackageManager.PERMISSION_GRANTED) {
                            mListNeededPermission.remove(permissions[i])
                        } else {
                            showExplanationPermission = true
                            permissionExplanationIndex = permissions[i]
                        }
                    }
                }

                // Same continuation rule as for REQUEST_PERMISSION, but the re-request uses the
                // storage code.
                if (!showExplanationPermission) {
                        if (mListNeededPermission.size == 0) {
                            checkVersionAndCredential()
                        } else if (mListNeededPermission.size > 0) {
                            ActivityCompat.requestPermissions(this@SplashActivity, Array<String>(1) { mListNeededPermission.get(0) }, REQUEST_PERMISSION_STORAGE)
                        }
                } else {
                    //show dialog permission explaination
                    when (permissionExplanationIndex) {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE -> {
                            finishAffinity()
                        }
                    }
                }
            }
        } else {
            // Request codes not handled here go to the superclass.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * The Firebase instance id result, or its failure, is handled by CredentialListener.
     */
    private fun getCredential() {
        // One CredentialListener instance receives both the success and the failure callback of
        // the instance id task.
        val instant = FirebaseInstanceId.getInstance()
        val listener = CredentialListener(this)
        instant.instanceId.addOnSuccessListener(listener).addOnFailureListener(listener)
    }

    private fun checkVersion() {
        // The current version name is sent, and the asynchronous result is delivered to
        // CheckVersionCallback, which holds this activity.
        val version = VersionApi(Utility.getVersionName(this))
        version.requestAsync(CheckVersionCallback(this))
    }

    fun openGooglePlay() {
        // Set before leaving, so that onResume runs the credential check when the user comes back
        // from the store.
        mIsCheckVersion = true
        val packageName = this@SplashActivity.packageName
        try {
            // The market URI needs an app that can handle it; if none exists,
            // ActivityNotFoundException falls back to the web store page.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
        } catch (anfe: ActivityNotFoundException) {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=$packageName&hl=en_US")
                )
            )
        }
    }

    fun sendLanguage() {
        val language = UserLanguageRequest()
        // The device language, not the stored preference, is converted with
        // Utility.convertLanguageCode before sending; the response goes to SendLanguageCallback.
        language.lang = Utility.convertLanguageCode(Utility.getDeviceLanguage())
        val userLanguageApi = UserLanguageApi(language)
        userLanguageApi.requestAsync(SendLanguageCallback())
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!Settings.canDrawOverlays(this@SplashActivity)) {
                        startActivityForResult(intent, ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE)
                    } else {
                        // Overlay drawing is now allowed, so the usual version and credential step
                        // resumes.
                        checkVersionAndCredential()
                    }
                }
            }
        }
    }

}
