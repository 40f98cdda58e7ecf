/*
 * MainActivity hosts a four-tab footer that swaps fragments into frame_layout_content, routes taps
 * on local push notifications to a screen, starts background location updates and passes bookmark
 * picks back to the map. onCreate builds the presenter, selects the TOP tab, wires the footer
 * listeners, handles any notification extras and then registers for location updates; onNewIntent
 * repeats only the notification step. Which tab is current is never stored in a field: activeTab,
 * activeTabLayout and filterCategory paint the footer labels, and isActiveTab and onBackPressed
 * read that colour back. The location-update flag lives in default shared preferences, so the
 * setter and getter must keep the same key.
 */
package jp.co.jaldevik.japanguide.tw.ui.main

import android.app.Activity
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v7.app.ActionBar
import android.support.v7.app.ActionBarDrawerToggle
import android.text.format.DateUtils
import android.util.Log
import android.view.View

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices

import jp.co.jaldevik.japanguide.tw.BaseActivity
import jp.co.jaldevik.japanguide.tw.GeoPushConfig
import jp.co.jaldevik.japanguide.tw.MotenaishiDGApplication
import jp.co.jaldevik.japanguide.tw.R
import jp.co.jaldevik.japanguide.tw.model.local.BookmarkLocationModel
import jp.co.jaldevik.japanguide.tw.model.local.StoreLocal
import jp.co.jaldevik.japanguide.tw.model.local.StoreTypeModel
import jp.co.jaldevik.japanguide.tw.service.LocationUpdatesBroadcastReceiver
import jp.co.jaldevik.japanguide.tw.ui.tabBookmark.BookmarkFragment
import jp.co.jaldevik.japanguide.tw.ui.tabMap.MapFragment
import jp.co.jaldevik.japanguide.tw.ui.tabSearch.SearchFragment
import jp.co.jaldevik.japanguide.tw.ui.tabTop.TopFragment
import jp.co.jaldevik.japanguide.tw.ui.tracking.FirebaseAnalyticsHelper
import jp.co.jaldevik.japanguide.tw.utility.DGSharedPreferences
import jp.co.jaldevik.japanguide.tw.utility.DialogHelper
import jp.co.jaldevik.japanguide.tw.utility.MapStateManager
import jp.co.jaldevik.japanguide.tw.utility.Utility

import kotlinx.android.synthetic.main.activity_main_layout.*

import org.jetbrains.anko.alert

/**
 * Acts as the main screen, the view for MainContract and the single click listener for all four
 * footer tabs.
 */
class MainActivity : BaseActivity(), MainContract.View, View.OnClickListener {
    /**
     * The Int values 1 to 4 are what every tab method takes as its position argument, so adding a
     * tab means extending each if-chain below.
     */
    enum class TAB (val value: Int){
        TOP(1),
        SEARCH(2),
        MAP(3),
        FAVORITE(4)
    }

    /**
     * Created in onCreate and started and stopped in step with onStart and onStop; setPresenter
     * can swap it for another instance.
     */
    private var mPresenter : MainContract.Presenter? = null
    private var topfragment: TopFragment? = null
    private var searchFragment: SearchFragment? = null
    /**
     * Public and created lazily only once, so the same MapFragment instance is reused each time
     * the MAP tab is chosen.
     */
    var mapfragment: MapFragment? = null
    private var bookmarkFragment: BookmarkFragment? = null
    /**
     * Both location fields are filled in onCreate before requestLocationUpdates runs, which reads
     * them through safe calls.
     */
    private var mFusedLocationClient: FusedLocationProviderClient? = null
    private var mLocationRequest: LocationRequest? = null

    override fun setPresenter(presenter: MainContract.Presenter) {
        mPresenter = presenter
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_layout)
        mPresenter = MainPresenter(this, this)
        // TOP is the default tab; the notification check further down may switch to another screen
        // straight after.
        activeTab(TAB.TOP.value)
        layout_tab_top.setOnClickListener(this)
        layout_tab_search.setOnClickListener(this)
        layout_tab_map.setOnClickListener(this)
        layout_tab_recommend.setOnClickListener(this)
        val intent = intent
        val bundle = intent?.extras
        // Handles a notification that started the activity; taps that arrive while it is running
        // come through onNewIntent instead.
        checkNotification(bundle)

        // The order matters: the client and the request must exist before requestLocationUpdates
        // passes them to the fused provider.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        createLocationRequest()
        requestLocationUpdates()
        drawer_layout.setScrimColor(Color.TRANSPARENT)
        // The toggle serves only as a drawer listener that logs a page event when the side menu
        // opens.
        val toggle = object : ActionBarDrawerToggle(this, drawer_layout,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close) {
            override fun onDrawerOpened(drawerView: View) {
                super.onDrawerOpened(drawerView)
                FirebaseAnalyticsHelper.logEvent(MotenaishiDGApplication.instance.applicationContext, FirebaseAnalyticsHelper.CATEGORY_PAGE, "Side Menu")
            }
        }
        drawer_layout.addDrawerListener(toggle)

        // Runs on every creation, including recreation of the activity, so any saved map camera
        // position is cleared each time.
        MapStateManager(this).clearSavedCameraPosition()
    }



    /**
     * Intents delivered to the running instance only reach here, so notification routing must run
     * again.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        val bundle = intent?.extras
        checkNotification(bundle)
    }

    /**
     * Acts only when SCREEN_NAME, STORE_ID, NOTICE_ID and STORE_CODE are all present; GEO_TYPE is
     * not required, and when it is missing getInt gives 0, which matches no branch, so the
     * notification is cancelled and logged but no screen changes.
     */
    private fun checkNotification(bundle: Bundle?) {

        if (bundle == null)
            return

        if (bundle.containsKey("SCREEN_NAME")
                && bundle.containsKey("STORE_ID")
                && bundle.containsKey("NOTICE_ID") && bundle.containsKey("STORE_CODE")) {

            val mScreenName = bundle.getString("SCREEN_NAME")
            val mStoreID = bundle.getString("STORE_ID")
            val mNoticeID = bundle.getInt("NOTICE_ID")
            val mGeoType = bundle.getInt("GEO_TYPE")
            val mStoredCode = bundle.getString("STORE_CODE")

            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Removes the tapped notification from the tray using the id it was posted with.
            notificationManager.cancel(mNoticeID)
            Log.d("NotificationIntent", "mScreenName=$mScreenName; mStoreID=$mStoreID")
            // If no store matches the id, nothing opens, but the notification is already cancelled
            // and the click is still logged below.
            val storeModel = StoreLocal.findStore(mStoreID!!)
            FirebaseAnalyticsHelper.logEvent(MotenaishiDGApplication.instance.applicationContext, "ローカルプッシュ通知", "クリック数：${mStoredCode}")
            if (storeModel != null) {
                // Open the screen that matches the notification's geo type
                when (mGeoType) {
                    1 -> gotoDetail(storeModel, mScreenName!!)
                    // Geo type 2 ignores the store and just shows the TOP tab.
                    2 -> activeTab(TAB.TOP.value)
                    3 -> gotoMap(storeModel)
                    4 -> gotoMap(storeModel)
                    // Geo type 5 builds a category D filter by hand and opens the search list
                    // filtered to it.
                    5 -> {
                        val storeTypeModel = StoreTypeModel()
                        storeTypeModel.code = "D"
                        storeTypeModel.name = getString(R.string.text_top_type_d)
                        storeTypeModel.mBackground = R.drawable.bg_type_d
                        filterCategory(storeTypeModel)
                    }
                }

            }
        }
    }

    override fun onStart() {
        super.onStart()
        mPresenter?.start()
    }

    override fun onStop() {
        super.onStop()
        mPresenter?.stop()
    }

    /**
     * Top, search and favourite switch tabs at once; only the map tab is gated by a daily prompt
     * and a network check.
     */
    override fun onClick(p0: View?) {
        when (p0?.id) {
            R.id.layout_tab_top -> activeTab(TAB.TOP.value)
            R.id.layout_tab_search -> activeTab(TAB.SEARCH.value)
            R.id.layout_tab_map -> {
                // Ask for confirmation the first time the map is opened each day
                if (!DateUtils.isToday(DGSharedPreferences.getPreferences(DGSharedPreferences.LAST_VIEW_MAP, 0L))) {
                    alert(getString(R.string.alert_open_weblink_content), getString(R.string.alert_open_weblink)) {
                        positiveButton(getString(R.string.text_yes)) {
                            // The timestamp is saved only on Yes and before the network check, so
                            // after Yes the prompt stays away for the rest of the day even if the
                            // map did not open for lack of connection.
                            DGSharedPreferences.setPreferences(DGSharedPreferences.LAST_VIEW_MAP, System.currentTimeMillis())
                            if (Utility.isNetworkAvailable(this@MainActivity))
                                activeTab(TAB.MAP.value)
                            else DialogHelper.showNoConnectionDialog(this@MainActivity)
                        }
                        // No does nothing: the current tab stays and the prompt will show again on
                        // the next map tap.
                        negativeButton(getString(R.string.text_no)) {}
                    }.show()
                } else {
                    if (Utility.isNetworkAvailable(this@MainActivity))
                        activeTab(TAB.MAP.value)
                    else DialogHelper.showNoConnectionDialog(this@MainActivity)
                }
            }
            R.id.layout_tab_recommend -> {
                activeTab(TAB.FAVORITE.value)
            }
        }
    }


    /**
     * Works out the selected tab by comparing the footer label colour with colorBlueDark; a
     * position outside 1 to 4 returns false.
     */
    fun isActiveTab(position: Int): Boolean {
        if (position == TAB.TOP.value) {
            if (tv_tab_top.currentTextColor == resources.getColor(R.color.colorBlueDark)) {
                return true
            }
        } else if (position == TAB.SEARCH.value) {
            if (tv_tab_search.currentTextColor == resources.getColor(R.color.colorBlueDark)) {
                return true
            }
        } else if (position == TAB.MAP.value) {
            if (tv_tab_map.currentTextColor == resources.getColor(R.color.colorBlueDark)) {
                return true
            }
        } else if (position == TAB.FAVORITE.value) {
            if (tv_tab_recommend.currentTextColor == resources.getColor(R.color.colorBlueDark)) {
                return true
            }
        }
        return false
    }

    /**
     * Resets all four footer icons and labels to off, then lights one and loads its content.
     */
    fun activeTab(position: Int) {
        img_tab_top.setImageResource(R.drawable.ic_footer_top_off)
        img_tab_map.setImageResource(R.drawable.ic_footer_map_off)
        img_tab_search.setImageResource(R.drawable.ic_footer_search_off)
        img_tab_recommend.setImageResource(R.drawable.ic_footer_recommend_off)
        tv_tab_top.setTextColor(resources.getColor(R.color.dark_gray))
        tv_tab_search.setTextColor(resources.getColor(R.color.dark_gray))
        tv_tab_map.setTextColor(resources.getColor(R.color.dark_gray))
        tv_tab_recommend.setTextColor(resources.getColor(R.color.dark_gray))

        if (position == TAB.TOP.value) {
            img_tab_top.setImageResource(R.drawable.ic_footer_top_on)
            tv_tab_top.setTextColor(resources.getColor(R.color.colorBlueDark))
            // The fragment handed to replace is a second new instance, separate from the one
            // stored in the field.
            topfragment = TopFragment.newInstance()
            replace(R.id.frame_layout_content, TopFragment.newInstance())
            frame_map.visibility = View.GONE
            frame_layout_content.visibility = View.VISIBLE
        } else if (position == TAB.SEARCH.value) {
            img_tab_search.setImageResource(R.drawable.ic_footer_search_on)
            tv_tab_search.setTextColor(resources.getColor(R.color.colorBlueDark))
            searchFragment = SearchFragment.newInstance()
            replace(R.id.frame_layout_content, SearchFragment.newInstance(), false)
            frame_map.visibility = View.GONE
            frame_layout_content.visibility = View.VISIBLE

            FirebaseAnalyticsHelper.logEvent(this, FirebaseAnalyticsHelper.CATEGORY_PAGE, "SelectSpotList")

        } else if (position == TAB.MAP.value) {
            img_tab_map.setImageResource(R.drawable.ic_footer_map_on)
            tv_tab_map.setTextColor(resources.getColor(R.color.colorBlueDark))
            // Unlike the other tabs, this branch reuses the kept map fragment and leaves frame_map
            // and frame_layout_content visibility as it is.
            if (mapfragment == null) {
                mapfragment = MapFragment.newInstance()
            }
            replace(R.id.frame_layout_content, mapfragment!!, true)
        } else if (position == TAB.FAVORITE.value) {
            img_tab_recommend.setImageResource(R.drawable.ic_footer_recommend_on)
            tv_tab_recommend.setTextColor(resources.getColor(R.color.colorBlueDark))
            bookmarkFragment = BookmarkFragment.newInstance()
            replace(R.id.frame_layout_content, BookmarkFragment.newInstance(), true)
            frame_map.visibility = View.GONE
            frame_layout_content.visibility = View.VISIBLE
        }
    }

    /**
     * Updates only the footer highlight, with the same reset-then-light steps as activeTab, and
     * leaves the content frame untouched.
     */
    fun activeTabLayout(position: Int) {
        img_tab_top.setImageResource(R.drawable.ic_footer_top_off)
        img_tab_map.setImageResource(R.drawable.ic_footer_map_off)
        img_tab_search.setImageResource(R.drawable.ic_footer_search_off)
        img_tab_recommend.setImageResource(R.drawable.ic_footer_recommend_off)
        tv_tab_top.setTextColor(resources.getColor(R.color.dark_gray))
        tv_tab_search.setTextColor(resources.getColor(R.color.dark_gray))
        tv_tab_map.setTextColor(resources.getColor(R.color.dark_gray))
        tv_tab_recommend.setTextColor(resources.getColor(R.color.dark_gray))

        if (position == TAB.TOP.value) {
            img_tab_top.setImageResource(R.drawable.ic_footer_top_on)
            tv_tab_top.setTextColor(resources.getColor(R.color.colorBlueDark))
        } else if (position == TAB.SEARCH.value) {
            img_tab_search.setImageResource(R.drawable.ic_footer_search_on)
            tv_tab_search.setTextColor(resources.getColor(R.color.colorBlueDark))
        } else if (position == TAB.MAP.value) {
            img_tab_map.setImageResource(R.drawable.ic_footer_map_on)
            tv_tab_map.setTextColor(resources.getColor(R.color.colorBlueDark))
        } else if (position == TAB.FAVORITE.value) {
            img_tab_recommend.setImageResource(R.drawable.ic_footer_recommend_on)
            tv_tab_recommend.setTextColor(resources.getColor(R.color.colorBlueDark))
        }
    }

    /**
     * Opens the search list filtered to one category and marks SEARCH as selected; only the TOP
     * indicator is turned off, so map and favourite keep whatever state they had.
     */
    fun filterCategory(category: StoreTypeModel) {
        img_tab_search.setImageResource(R.drawable.ic_footer_search_on)
        tv_tab_search.setTextColor(resources.getColor(R.color.colorBlueDark))
        img_tab_top.setImageResource(R.drawable.ic_footer_top_off)
        tv_tab_top.setTextColor(resources.getColor(R.color.dark_gray))
        replace(R.id.frame_layout_content, SearchFragment.newInstance(category), true)
    }

    /**
     * Builds the request used for background location: high accuracy, with intervals and maximum
     * wait taken from GeoPushConfig.
     */
    private fun createLocationRequest() {
        mLocationRequest = LocationRequest()

        // 5 minutes
        mLocationRequest!!.interval = GeoPushConfig.UPDATE_INTERVAL_IN_MILLISECONDS

        // 2.5 minutes
        mLocationRequest!!.fastestInterval = GeoPushConfig.FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS

        mLocationRequest!!.priority = LocationRequest.PRIORITY_HIGH_ACCURACY

        // 10 minutes
        mLocationRequest!!.maxWaitTime = GeoPushConfig.MAX_WAIT_TIME
    }

    /**
     * Request code 0 with the same action and target gives an equal PendingIntent on every call,
     * which is what lets removeLocationUpdates unregister the one that was registered.
     */
    private fun getBroadcastPendingIntent(): PendingIntent {
        val intent = Intent(this, LocationUpdatesBroadcastReceiver::class.java)
        intent.action = LocationUpdatesBroadcastReceiver.ACTION_PROCESS_UPDATES
        return PendingIntent.getBroadcast(this, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /**
     * The flag is set to true first and reset to false if the provider throws SecurityException,
     * as it does when location permission is not granted.
     */
    fun requestLocationUpdates() {
        try {
            Log.i("MainActivity", "requestLocationUpdates")
            setRequestingLocationUpdates(this, true)
            mFusedLocationClient?.requestLocationUpdates(mLocationRequest, getBroadcastPendingIntent())
        } catch (e: SecurityException) {
            setRequestingLocationUpdates(this, false)
            e.printStackTrace()
        }

    }

    /**
     * Unregisters the broadcast receiver's PendingIntent and then clears the saved flag.
     */
    fun removeLocationUpdates() {
        Log.i("MainActivity", "removeLocationUpdates")
        mFusedLocationClient?.removeLocationUpdates(getBroadcastPendingIntent())
        setRequestingLocationUpdates(this, false)
    }

    /**
     * The preference key is spelled as it stands; the setter below must use the identical string
     * or this reads false.
     */
    fun isRequestingLocationUpdates(context: Context): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("requesting_locaction_updates", false)
    }

    fun setRequestingLocationUpdates(context: Context, requestingLocationUpdates: Boolean) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean("requesting_locaction_updates", requestingLocationUpdates)
                .apply()
    }

    /**
     * Only the bookmark request from MapFragment is handled, and the last fragment in the manager
     * is taken to be the map.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == MapFragment.GetBookmarkRequestCode) {
            val fragment = supportFragmentManager.fragments.last()
            // RESULT_OK with data passes the chosen location to the map; RESULT_OK without data
            // does nothing; any other result tells the map nothing was chosen.
            if (resultCode == Activity.RESULT_OK) {
                if(data != null) {
                    val selectedBookmarkLocation = data.extras.getSerializable("DATA") as BookmarkLocationModel
                    if (fragment is MapFragment) {
                        fragment.onSelectBookmarkLocation(selectedBookmarkLocation)
                    }
                }
            } else {
                if (fragment is MapFragment) {
                    fragment.onUnselectBookmarkLocation()
                }
            }
        }
    }

    /**
     * An empty back stack, or TOP being the selected tab, finishes the activity; otherwise the up
     * arrow decides between popping one entry and going back to TOP.
     */
    override fun onBackPressed() {
        val fm = this.supportFragmentManager
        if (fm.backStackEntryCount > 0) {
            if (!isActiveTab(MainActivity.TAB.TOP.value)) {
                // In Kotlin the infix and binds tighter than !=, so this tests whether
                // DISPLAY_HOME_AS_UP is set, which means a nested screen is showing.
                if (this@MainActivity.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0) {
                    this@MainActivity.supportFragmentManager.popBackStack()
                } else {
                // Reuses a TopFragment tagged with its class name if one exists, and otherwise
                // makes a new one under that tag.
                var fragment = supportFragmentManager.findFragmentByTag(TopFragment::class.java.name)
                    if (fragment == null)
                        fragment = TopFragment.newInstance()
                    frame_layout_content.visibility = View.VISIBLE
                    frame_map.visibility = View.GONE
                    supportFragmentManager
                            .beginTransaction()
                            .replace(R.id.frame_layout_content, fragment, fragment.javaClass.name)
                            .commit()
                    // Repaints the footer so isActiveTab reports TOP, which makes the next back
                    // press finish the activity.
                    this@MainActivity.activeTab(TAB.TOP.value)
                }
            } else {
                finish()
            }
        } else {
            finish()
        }
    }
}
