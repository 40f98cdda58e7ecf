// Stand-in for com.appsflyer.AppsFlyerLib (AppsFlyer SDK): an attribution (ad) service that is not
// reachable here. It records the calls and reports nothing.
package com.appsflyer

import android.app.Activity
import android.app.Application
import android.content.Context

class AppsFlyerLib private constructor() {

    var devKey: String? = null
        private set
    var conversionListener: AppsFlyerConversionListener? = null
        private set
    var isTracking = false
        private set
    var uninstallSenderId: String? = null
        private set
    var uninstallToken: String? = null
        private set
    var deepLinkDataSent = 0
        private set

    fun init(key: String, listener: AppsFlyerConversionListener?, context: Context): AppsFlyerLib {
        devKey = key
        conversionListener = listener
        return this
    }

    fun startTracking(application: Application) {
        isTracking = true
    }

    fun enableUninstallTracking(senderId: String) {
        uninstallSenderId = senderId
    }

    fun sendDeepLinkData(activity: Activity) {
        deepLinkDataSent++
    }

    fun updateServerUninstallToken(context: Context, token: String) {
        uninstallToken = token
    }

    companion object {
        private val instance = AppsFlyerLib()

        @JvmStatic
        fun getInstance(): AppsFlyerLib = instance
    }
}
