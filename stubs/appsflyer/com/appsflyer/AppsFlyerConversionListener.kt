// Stand-in for com.appsflyer.AppsFlyerConversionListener (AppsFlyer SDK): an attribution (ad)
// service that is not reachable here; the stand-in AppsFlyerLib never calls these.
package com.appsflyer

interface AppsFlyerConversionListener {
    fun onInstallConversionDataLoaded(conversionData: MutableMap<String, String>?)
    fun onInstallConversionFailure(errorMessage: String?)
    fun onAppOpenAttribution(conversionData: MutableMap<String, String>?)
    fun onAttributionFailure(errorMessage: String?)
}
