/*
 * Sets up the app process and keeps shared state for the rest of the app. onCreate configures the
 * default Realm database, Stetho inspection, preferences, a location helper, AppsFlyer and
 * Firebase analytics. It then records the files directory and the singleton instance.
 * Process-level lifecycle events flip the companion flags, fetch location on resume, and clear
 * coordinates and the store cache on destroy. An in-memory store cache keeps a list and a map
 * keyed by storeCode, filled lazily from BaseLocal. A localization delegate wraps the base
 * context, the application context and configuration changes.
 */
package jp.co.jaldevik.japanguide.tw

import android.app.Application
import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleObserver
import android.arch.lifecycle.OnLifecycleEvent
import android.arch.lifecycle.ProcessLifecycleOwner
import android.content.Context
import android.content.res.Configuration

import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.facebook.stetho.Stetho
import com.uphyca.stetho_realm.RealmInspectorModulesProvider

import io.realm.DynamicRealm
import io.realm.Realm
import io.realm.RealmConfiguration
import io.realm.RealmMigration

import jp.co.jaldevik.japanguide.tw.model.local.StoreShotageModel
import jp.co.jaldevik.japanguide.tw.ui.tracking.FirebaseAnalyticsHelper
import jp.co.jaldevik.japanguide.tw.utility.DGSharedPreferences
import jp.co.jaldevik.japanguide.tw.utility.LocationHelper
import jp.co.jaldevik.japanguide.tw.utility.checkLocationPermissions
import jp.co.jaldevik.japanguide.tw.utility.localizationactivity.core.LocalizationApplicationDelegate
import jp.co.dalrilor.taskis.data.local.BaseLocal

class MotenaishiDGApplication : Application(), LifecycleObserver, AppsFlyerConversionListener {
    companion object {
        /**
         * Set false on process ON_CREATE and true on ON_PAUSE; resume never resets it, so it stays
         * true after the first pause.
         */
        var isFromBackground: Boolean = false
        /**
         * Assigned as the last step of onCreate; reading it earlier throws because it is lateinit.
         */
        lateinit var instance: MotenaishiDGApplication
            private set
        /**
         * Starts true, false after ON_STOP or ON_DESTROY, true again on ON_START.
         */
        var isOnApp: Boolean = true


        val AF_DEV_KEY = "YOUR_APPSFLYER_DEV_KEY"
        /**
         * Empty until onCreate stores the absolute files-directory path.
         */
        var APP_DIR = ""
    }

    override fun onInstallConversionDataLoaded(conversionData: MutableMap<String, String>?) {

    }

    override fun onInstallConversionFailure(errorMessage: String?) {
    }

    override fun onAppOpenAttribution(conversionData: MutableMap<String, String>?) {

    }

    override fun onAttributionFailure(errorMessage: String?) {
    }

    /**
     * Loads from BaseLocal only while the list is empty, so an empty load makes every call retry.
     * Each call returns a fresh array copy, never null.
     */
    fun getStores(): Array<StoreShotageModel>? {
        if (storesList.isEmpty()) {
            setStores(BaseLocal.loadListShortageStore())
        }
        return storesList.toTypedArray()
    }

    /**
     * Map lookup only, with no load; returns null for an unknown code or before the cache is
     * filled.
     */
    fun getStore(storeCode: String): StoreShotageModel? {
        return stores[storeCode]
    }

    /**
     * Replaces both collections, and null just empties them. With duplicate codes the list keeps
     * all items but the map keeps the last; [A(code "1"), B(code "1")] gives two list entries and
     * stores["1"] == B.
     */
    fun setStores(array: Array<StoreShotageModel>?) {
        stores.clear()
        storesList.clear()
        array?.let {
            storesList.addAll(it)
            for (item in it) {
                stores[item.storeCode] = item
            }
        }
    }
    val storesList: ArrayList<StoreShotageModel> = ArrayList()
    /** The cached list as setStores filled it, without loading. */
    val cachedStores: Array<StoreShotageModel>?
        get() = storesList.toTypedArray()
    val stores: HashMap<String, StoreShotageModel> = HashMap()
    /**
     * Null until onCreate builds it.
     */
    var mLocationHelper: LocationHelper? = null
    override fun onCreate() {
        super.onCreate()
        // Must run before building and setting the Realm configuration below.
        Realm.init(this)
        val config = RealmConfiguration.Builder()
                .name("dglco.realm")
                .schemaVersion(0)
                .migration(MyMigration())
                .build()

        Realm.setDefaultConfiguration(config)

        Stetho.initialize(
                Stetho.newInitializerBuilder(this)
                        .enableDumpapp(
                                Stetho.defaultDumperPluginsProvider(this))
                        .enableWebKitInspector(
                                RealmInspectorModulesProvider.builder(this).build())
                        .build());


        // Registers the annotated methods below for process-wide events.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this)


        DGSharedPreferences.init(this)
        mLocationHelper = LocationHelper(this)

        // Passes this object as the conversion listener; init must precede startTracking.
        AppsFlyerLib.getInstance().init(AF_DEV_KEY, this, applicationContext);
        AppsFlyerLib.getInstance().startTracking(this);
        AppsFlyerLib.getInstance().enableUninstallTracking(getPackageName());

        FirebaseAnalyticsHelper.initialize(this)

        APP_DIR = getFilesDir().getAbsolutePath()
        instance = this
    }

    inner class MyMigration : RealmMigration {
        override fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long) {

        }
    }

    //Notify on app background
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onAppBackgrounded() {
        isOnApp = false
    }

    //Notify on app foreground
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onAppForegrounded() {
        isOnApp = true
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun onAppCreated() {
        isFromBackground = false
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onAppPause() {
        isFromBackground = true
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onAppResume() {
        var token = DGSharedPreferences.getPreferences(DGSharedPreferences.KEY_TOKEN, "")
        // Location is fetched on every resume, but only when a token is stored and permissions are
        // granted.
        if (token!!.isNotEmpty() && checkLocationPermissions(this))
            mLocationHelper?.getLocation()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onAppDestroy() {
        isOnApp = false
        Constant.CURRENT_LAT = null
        Constant.CURRENT_LON = null
        // Empties the cache so the next getStores reloads from BaseLocal.
        setStores(null)
    }


    //Multi language
    var localizationDelegate = LocalizationApplicationDelegate(this)

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(localizationDelegate.attachBaseContext(base))
    }

    override fun getApplicationContext(): Context {
        // Returns the delegate's context, which AppsFlyer receives in onCreate.
        return localizationDelegate.getApplicationContext(super.getApplicationContext())
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        localizationDelegate.onConfigurationChanged(this)
    }
}
