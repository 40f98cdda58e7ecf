// Stand-in for com.appsflyer.AppsFlyerLib (AppsFlyer SDK): an attribution (ad) service that is not
// reachable here. It keeps the uninstall token it is given and reports nothing.
package com.appsflyer

import android.app.Activity
import android.app.Application
import android.content.Context

class AppsFlyerLib private constructor() {

    var uninstallToken: String? = null
        private set

    /**
     * The key, listener and context are ignored, whereas the SDK keeps them for its reports.
     */
    fun init(key: String, listener: AppsFlyerConversionListener?, context: Context): AppsFlyerLib = this

    fun startTracking(application: Application) {}

    fun enableUninstallTracking(senderId: String) {}

    fun sendDeepLinkData(activity: Activity) {}

    fun updateServerUninstallToken(context: Context, token: String) {
        uninstallToken = token
    }

    companion object {
        private val instance = AppsFlyerLib()

        @JvmStatic
        fun getInstance(): AppsFlyerLib = instance
    }
}
