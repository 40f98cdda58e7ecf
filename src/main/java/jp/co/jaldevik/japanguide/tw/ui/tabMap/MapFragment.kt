/*
 * Shows a store map with clustered markers, the user's position, a compass-following camera and a
 * walking or driving route between two points. The companion factories pick one of three modes:
 * the map tab, one store's detail, or the bookmark list. onViewCreated wires the toolbar, drawer,
 * buttons and guide, then loads the map asynchronously. onMapReady positions the camera, builds
 * the cluster manager and asks the presenter to filter stores, whose results come back in
 * onFiltedCategory. For a route, RouteSearchFragment callbacks set the goal and mRouteState, the
 * start comes from a GPS fix, a dropped pin or a bookmark, and setRouteDirection either redraws a
 * cached Direction or asks the presenter, which answers in onDrawDirection.
 */
package jp.co.jaldevik.japanguide.tw.ui.tabMap

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationListener
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.NavigationView
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.akexorcist.googledirection.model.Direction
import com.appolica.interactiveinfowindow.InfoWindow
import com.appolica.interactiveinfowindow.InfoWindowManager
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.Dot
import com.google.android.gms.maps.model.Gap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PatternItem
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.clustering.algo.PreCachingAlgorithmDecorator

import java.util.Arrays

import jp.co.jaldevik.japanguide.tw.BaseActivity
import jp.co.jaldevik.japanguide.tw.BaseFragment
import jp.co.jaldevik.japanguide.tw.Constant
import jp.co.jaldevik.japanguide.tw.R
import jp.co.jaldevik.japanguide.tw.algorithm.NonHierarchicalZeroBasedAlgorithm
import jp.co.jaldevik.japanguide.tw.model.local.BookmarkLocationModel
import jp.co.jaldevik.japanguide.tw.model.local.StoreLocal
import jp.co.jaldevik.japanguide.tw.model.local.StoreModel
import jp.co.jaldevik.japanguide.tw.model.local.StoreShotageModel
import jp.co.jaldevik.japanguide.tw.ui.about.AboutActivity
import jp.co.jaldevik.japanguide.tw.ui.bookmark.BookmarkActivity
import jp.co.jaldevik.japanguide.tw.ui.main.MainActivity
import jp.co.jaldevik.japanguide.tw.ui.storeDetail.StoreDetailActivity
import jp.co.jaldevik.japanguide.tw.ui.top.TopActivity
import jp.co.jaldevik.japanguide.tw.ui.tracking.FirebaseAnalyticsHelper
import jp.co.jaldevik.japanguide.tw.ui.tutorial.TutorialActivity
import jp.co.jaldevik.japanguide.tw.ui.webview.WebviewActivity
import jp.co.jaldevik.japanguide.tw.utility.DGSharedPreferences
import jp.co.jaldevik.japanguide.tw.utility.DialogHelper
import jp.co.jaldevik.japanguide.tw.utility.MapStateManager
import jp.co.jaldevik.japanguide.tw.utility.Utility
import jp.co.jaldevik.japanguide.tw.utility.checkLocationPermissions
import jp.co.jaldevik.japanguide.tw.utility.isLocationServiceEnabled
import kotlinx.android.synthetic.main.fragment_map_layout.*

class MapFragment : BaseFragment(), MapContract.View, NavigationView.OnNavigationItemSelectedListener, OnMapReadyCallback, LocationListener, SensorEventListener,
    FilterCategoryFragment.OnFragmentInteractionListener, RouteSearchFragment.OnFragmentInteractionListener,
    ClusterManager.OnClusterItemClickListener<StoreShotageModel>, GoogleMap.OnMarkerDragListener, GoogleMap.OnMarkerClickListener,
    GoogleMap.OnMapLongClickListener, GoogleMap.OnMapClickListener{
    // Holds the presenter that serves categories, store filtering and direction requests;
    // onViewCreated always replaces it with a new MapPresenter built for this fragment.
    private var mPresenter: MapContract.Presenter? = null

    // Contract injection point; a presenter set here before onViewCreated is overwritten there, so
    // only one set afterwards stays in use.
    override fun setPresenter(presenter: MapContract.Presenter) {
        mPresenter = presenter
    }

    // Constants shared by the GPS button, the route state machine, route drawing and the factories
    // that choose the fragment's mode.
    companion object {

        // map
        var MAPVIEW_BUNDLE_KEY:String = "MapViewBundleKey"
            /**
             * The setter is private, so the key stays fixed; it nests the MapView's own state
             * bundle inside the fragment's saved state, written in onSaveInstanceState and read
             * back in onViewCreated.
             */
            private set
        // Buttons
        const val StateNormal = 0
        /**
         * GPS button states, cycled by onTapGPS with (state + 1) % 3, so after StateBearing the
         * next tap returns to StateNormal.
         */
        const val StateLocation = 1
        const val StateBearing = 2

        // Route tracking
        const val StateRouteUnselect = 0
        /**
         * Route states: Unselect means no route work, CurrentLocation waits for a GPS fix to
         * become the start, DropPin waits for a dropped pin or bookmark to become the start, and
         * Display means a polyline is on the map.
         */
        const val StateRouteSelect = 1
        const val StateRouteCurrentLocation = 2
        const val StateRouteDropPin = 3
        const val StateRouteDisplay = 4

        // Route drawing
        const val LINE_WIDTH = 20f
        /**
         * Gap length of the dotted pattern used only for walking routes; LINE_WIDTH is the
         * polyline width for both modes.
         */
        const val PATTERN_GAP_LENGTH_PX = 10f
        /**
         * Mode strings sent to the presenter's getDirection and compared in onDrawDirection to
         * decide which cache, walking or driving, keeps the result.
         */
        const val MODE_DRIVING = "driving"
        const val MODE_WALKING = "walking"

        // Number of map guide pages
        const val GuideSteps = 5

        /**
         * Plain instance, with no store brief and no bookmark flag, so onViewCreated sets it up as
         * the map tab with the navigation drawer.
         */
        fun newInstance(): MapFragment {
            return MapFragment()
        }

        /**
         * Copies only the fields a marker needs into a StoreShotageModel; a non-null mStoreBrief
         * makes isDetail true, so the map shows this store alone, or for storeType "L" drops a pin
         * at its position.
         */
        fun newInstance(dataModel: StoreModel): MapFragment {
            val fragment = MapFragment()
            val storeShotageModel  = StoreShotageModel()

            storeShotageModel.storeId = dataModel.storeId
            storeShotageModel.storeCode = dataModel.storeCode
            storeShotageModel.name = dataModel.name
            storeShotageModel.nameEn = dataModel.nameEn
            storeShotageModel.latitude = dataModel.latitude
            storeShotageModel.longitude = dataModel.longitude
            storeShotageModel.categoryId = dataModel.categoryId
            storeShotageModel.categorySmall = dataModel.categorySmall
            storeShotageModel.storeType = dataModel.storeType

            fragment.mStoreBrief = storeShotageModel
            return fragment
        }

        /**
         * Bookmark mode shows a back-arrow toolbar and uses "bookmark" as the filter value passed
         * to the presenter's filterStore.
         */
        fun newInstanceFromBookmark(): MapFragment {
            val fragment = MapFragment()
            fragment.isBookmark = true
            fragment.mSelectedFilter = "bookmark"
            return fragment
        }

        /**
         * Request code for the bookmark list; onActivityResult reacts only to this code.
         */
        const val GetBookmarkRequestCode = 101
    }

    // Host activity, cast once in onViewCreated; used to show dialog fragments, open store detail
    // and start the bookmark list for a result.
    private var mActivity: BaseActivity? = null
    // The open route-search dialog; each destination callback dismisses it and clears this field.
    private var mRouteSearchFragment: RouteSearchFragment? = null
    // Bookmark just chosen from the list; checkSelectedBookmark turns it into a pin and then
    // clears it.
    private var mSelectedBookmark: BookmarkLocationModel? = null
    // Store whose route search was requested; when walking with no cached route, the clusters are
    // cut down to this store alone.
    private var mSelectedStore: StoreShotageModel? = null
    private var mContainer: ViewGroup? = null

    // Material navigation
    lateinit var drawer_layout : DrawerLayout
    // The toggle this view added to the activity's drawer, removed again with the view.
    private var mDrawerToggle: ActionBarDrawerToggle? = null

    // play services location
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    // The pending current-location request, removed at its first fix or when the fragment goes.
    private var mLocationCallback: LocationCallback? = null

    // One-shot guard so the "Current Location" analytics event and the first automatic location
    // request happen once; onMapReady also sets it when it centers on an "L" store, which skips
    // that request.
    private var mSendTrackCurrentLocation = false
    // Camera follows the compass heading while true; start/stopUpdateBearing only register or
    // unregister the sensor while it is true, so callers must clear it after stopping, not before.
    private var isBearing = false
    // Set when the user switches to bearing mode so that the next updateCamera centers on the user
    // once instead of keeping the current map center; updateCamera clears it.
    private var isClickStartBearing = false
    // Latest fix; onSensorChanged overwrites its bearing in place before each camera move.
    private var mCurrentLocation: Location? = null
    // Camera target used when there is no saved camera and either location service or permission
    // is missing.
    private var defaultLocation = LatLng(
        35.673761,
        139.761734
    )
    // Current GPS button state, one of StateNormal, StateLocation or StateBearing.
    private var mButtonState = StateNormal
    private var isSearchRouteActivated: Boolean = false

    // Map
    val ZOOM_LEVEL = 15f
    // Null until onMapReady; the many ?. calls on it do nothing before the map is ready.
    private var mGoogleMap: GoogleMap? = null
    private var mMapView: MapView? = null
    // Created in onMapReady; all store markers go through it as cluster items.
    private var mClusterManager: ClusterManager<StoreShotageModel>? = null

    // Route search
    private var mStartLocation: LatLng? = null
    // Destination picked in the route dialog; a direction request is made only while both this and
    // mStartLocation are non-null.
    private var mGoalLocation: LatLng? = null
    // Route state machine value; it gates marker clicks, long clicks and whether new fixes move
    // the camera.
    private var mRouteState: Int = StateRouteUnselect
    // Pins placed by onDroppedPin: the start pin carries an InfoWindow in its tag, while the goal
    // pin is placed in the DropPin state.
    private var mStartDropPin: Marker? = null
    private var mGoalDropPin: Marker? = null
    // Last successful route per mode, so switching between walking and driving redraws without a
    // new request; onTapCloseRoute clears both.
    private var mDirectionDrive: Direction? = null
    private var mDirectionWalk: Direction? = null
    // The single route line on the map; each new route removes the previous one first.
    private var mPolyline: Polyline? = null
    // Dot and gap items, combined into the dotted pattern used for walking routes.
    private val dot = Dot()
    private val gap = Gap(PATTERN_GAP_LENGTH_PX)


    // Map style
    val mapStyle = MapStyleOptions(
            "[  " +
            "{    " +
            "\"featureType\":\"poi.business\",    " +
            "\"elementType\":\"all\",    " +
            "\"stylers\":[      " +
            "{        " +
            "\"visibility\":\"off\"      " +
            "}    " +
            "]  " +
            "},  " +
            "{    " +
            "\"featureType\":\"transit\",    " +
            "\"elementType\":\"all\",    " +
            "\"stylers\":[      " +
            "{        " +
            "\"visibility\":\"on\"      " +
            "}    " +
            "]  " +
            "}]" )

    // Routing
    private var mTravelMode: String = MODE_WALKING

    // tracking state
    private var mRotationVectorSensor: Sensor? = null
    // Sensor service and its rotation-vector sensor; the listener is registered only while
    // isBearing, and its events drive onSensorChanged.
    private var mSensorManager: SensorManager? = null

    // Store passed by newInstance(StoreModel); its storeType "L" pins a location, any other type
    // shows a single store marker.
    private var mStoreBrief: StoreShotageModel? = null
    // Mode flags: isBookmark from the bookmark factory, isNavigation tilts the camera in
    // updateCamera, and isDetail is derived from mStoreBrief in onViewCreated.
    private var isBookmark = false
    private var isNavigation = false
    private var isDetail = false

    // Category id passed to the presenter's filterStore; onTapCloseRoute applies it again so
    // closing a route restores the full marker set.
    private var mSelectedFilter: String = "display_all"

    // Guide bubble titles and messages, loaded in initGuide and indexed by guide step 0 to 4.
    private var arrayTitles : Array<String> = arrayOf()
    private var arrayMessage : Array<String> = arrayOf()

    // Arrow views that point at each guide target, in the same index order as the guide steps.
    private var listArrow : Array<View> = arrayOf()
    private var mGuideStep = 0
    // Request code for the location permission request made in onMapReady.
    private val REQUEST_PERMISSION: Int = 100
    // Manages marker info windows; mInfoWindow is the window taken from the last clicked marker,
    // used by toggleInfo and hideInfo.
    private var mInfoWindowManager: InfoWindowManager? = null
    private var mInfoWindow: InfoWindow? = null


    // Every drawer item only closes the drawer and reports the click as handled; the drawer's own
    // text views get their click listeners in onViewCreated.
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Handle navigation view item clicks here.
        val id = item.itemId

        when(id){
            else -> {}
        }
        drawer_layout.closeDrawer(GravityCompat.START)
        return true
    }
    // Keeps the container and inflates the map layout without attaching it, as the fragment
    // manager attaches it.
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        mContainer = container
        return inflater.inflate(R.layout.fragment_map_layout, container, false)
    }

    // Chooses one of three toolbar setups by mode, then wires the presenter, buttons, info
    // windows, guide, location and sensor services, and starts the asynchronous map load.
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mActivity = activity as BaseActivity
        // Detail mode is derived only from whether a store brief was passed in.
        isDetail = (mStoreBrief != null)


        // Initialize view
        val layout_routing = view.findViewById<FrameLayout>(R.id.routing_info_layout)
        // Route info stays hidden until onDrawDirection has a route to show.
        layout_routing.visibility = View.INVISIBLE

        // If the view is rebuilt while a current-location route is active, the start-navigation
        // button is shown again.
        if (mRouteState == StateRouteCurrentLocation) {
            val startNaviLayout = view.findViewById<RelativeLayout>(R.id.start_navi_layout)
            startNaviLayout.visibility = View.VISIBLE
        }

        // Bookmark mode: the toolbar gets a back arrow and the map title, with no drawer.
        if (isBookmark){ // viewing bookmark
            if (getString(R.string.text_tab_map).isNotEmpty()) {
                (activity as AppCompatActivity).setSupportActionBar(view.findViewById(R.id.toolbar))
                val actionBarBack = (activity as BaseActivity).supportActionBar
                if (actionBarBack != null) {
                    actionBarBack.setDisplayHomeAsUpEnabled(true)
                }
                (view.findViewById<Toolbar>(R.id.toolbar).findViewById<View>(R.id.tv_tittle) as TextView).text =
                    getString(R.string.text_tab_map)
            }
        }
        else if (!isDetail){ // map tab
            (activity as AppCompatActivity).setSupportActionBar(view.findViewById(R.id.toolbar))
            val tv_tittle = view.findViewById<TextView>(R.id.tv_tittle)
            tv_tittle.text = getString(R.string.text_tab_map)

            drawer_layout = (activity as MainActivity).findViewById<DrawerLayout>(R.id.drawer_layout)
            drawer_layout.setScrimColor(Color.TRANSPARENT)
            // Besides opening the drawer, the toggle shifts the activity's content sideways by
            // drawer width times slide offset, e.g. a 300 px drawer at offset 0.5 moves the
            // content 150 px.
            val toggle = object : ActionBarDrawerToggle(activity,
                drawer_layout,
                view.findViewById<Toolbar>(R.id.toolbar),
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close) {
                override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
                    super.onDrawerSlide(drawerView, slideOffset)
                    val moveFactor = drawerView.width * slideOffset
                    if (activity != null && activity is MainActivity) {
                        val ma = activity as MainActivity
                        val lyContent = ma.findViewById<LinearLayout>(R.id.frame_root_content)
                        lyContent.translationX = moveFactor
                    }
                }
            }

            // The toggle is kept so onDestroyView can remove it from the activity's drawer;
            // otherwise each rebuilt view would add another listener.
            drawer_layout.addDrawerListener(toggle)
            mDrawerToggle = toggle
            toggle.syncState()
            val navigationView = (activity as MainActivity).findViewById<NavigationView>(R.id.nav_view)
            val nav_top = navigationView.findViewById<TextView>(R.id.nav_tab_top)
            val nav_notis = navigationView.findViewById<TextView>(R.id.nav_notice)
            val nav_using_guide = navigationView.findViewById<TextView>(R.id.nav_using_guide)
            val nav_intro = navigationView.findViewById<TextView>(R.id.nav_intro)
            val nav_emergency = navigationView.findViewById<TextView>(R.id.nav_emergency)
            val nav_top_page = navigationView.findViewById<TextView>(R.id.nav_top)

            nav_top.setOnClickListener {
                (activity as MainActivity).activeTab(MainActivity.TAB.TOP.value)
                drawer_layout.closeDrawer(GravityCompat.START)
            }
            nav_notis.setOnClickListener(InformationLinkClickListener(this))
            nav_using_guide.setOnClickListener {
               startActivity(Intent(activity, TutorialActivity::class.java))
            }
            nav_intro.setOnClickListener {
                FirebaseAnalyticsHelper.logEvent(
                    context!!,
                    FirebaseAnalyticsHelper.CATEGORY_PAGE,
                    "About us"
                )
                startActivity(Intent(activity!!, AboutActivity::class.java))
            }
            // Opens the lost-or-stolen page from bundled assets, picking the language by checking
            // Korean, Tagalog, simplified Chinese and traditional Chinese in that order, and
            // falling back to English.
            nav_emergency.setOnClickListener {

                val intent = Intent(activity, WebviewActivity::class.java)
                intent.putExtra(
                    Constant.KEY_SCREEN_NAME,
                    getString(R.string.text_lost_or_stolen)
                )
                if(Utility.isKo()){
                    intent.putExtra(
                        Constant.KEY_URL,
                        "file:///android_asset/trouble_page/index_ko.html"
                    )
                }
                else if (Utility.isTl()){
                    intent.putExtra(
                        Constant.KEY_URL,
                        "file:///android_asset/trouble_page/index_tl.html"
                    )
                }
                else if (Utility.isZhcn()){
                    intent.putExtra(
                        Constant.KEY_URL,
                        "file:///android_asset/trouble_page/index_zhcn.html"
                    )
                }
                else if (Utility.isZhtw()){
                    intent.putExtra(
                        Constant.KEY_URL,
                        "file:///android_asset/trouble_page/index_zhtw.html"
                    )
                }
                else{
                    intent.putExtra(
                        Constant.KEY_URL,
                        "file:///android_asset/trouble_page/index_en.html"
                    )
                }

                startActivity(intent)
                FirebaseAnalyticsHelper.logEvent(
                    context!!,
                    FirebaseAnalyticsHelper.CATEGORY_PAGE,
                    "JCB Trouble Info"
                )
            }
            // Goes to the top page and finishes every activity in this task, so back does not
            // return to the map.
            nav_top_page.setOnClickListener {
                startActivity(Intent(activity!!, TopActivity::class.java))
                activity!!.finishAffinity()

            }
        }

        else { // viewing store detail
            if (getString(R.string.text_tab_map).isNotEmpty()) {
                (activity as AppCompatActivity).setSupportActionBar(view.findViewById(R.id.toolbar))
                val actionBarBack = (activity as BaseActivity).supportActionBar
                if (actionBarBack != null) {
                    actionBarBack.setDisplayHomeAsUpEnabled(true)
                }
                (view.findViewById<Toolbar>(R.id.toolbar).findViewById<View>(R.id.tv_tittle) as TextView).text =
                    getString(R.string.text_tab_map)
            }
        }

        // Initialize presenter
        mPresenter = MapPresenter(context!!, this)

        // button click listener
        this.bt_gps.setOnClickListener { view -> onTapGPS() }
        // The two floating buttons: bt_gps cycles location modes and bt_category opens the
        // category filter.
        this.bt_category.setOnClickListener { view -> onTapCategory() }

        // The info window manager must receive the parent view here, and the map later in
        // onMapReady, before any marker window can be toggled.
        mInfoWindowManager = InfoWindowManager(fragmentManager!!);
        mInfoWindowManager?.onParentViewCreated(view.findViewById(R.id.mapViewContainer), savedInstanceState);

        // Route panel controls: close route, start and stop navigation, and the driving and
        // walking tabs, each of which triggers a direction request or a cached redraw.
        map_route_close_img.setOnClickListener { view -> onTapCloseRoute() }
        start_navi_layout.setOnClickListener { view -> onStartNavigation() }
        map_route_close_btn.setOnClickListener { view -> onStopNavigation() }
        map_drive_layout.setOnClickListener { view -> setRouteDirection(false) }
        map_walk_layout.setOnClickListener { view -> setRouteDirection(true) }
        favorite_image.setOnClickListener { view -> onTapFavoriteLocation() }
        map_help_image.setOnClickListener { view -> onTapMapGuide() }

        // Must run before the first-run guide below, since setGuideSelector indexes the arrays and
        // arrow list filled here.
        initGuide()

        // GPS tracking
        this.fusedLocationClient = LocationServices.getFusedLocationProviderClient(mActivity!!)
        mSensorManager = context?.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        mRotationVectorSensor = mSensorManager?.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)

        // MapView needs its lifecycle forwarded by hand; onCreate gets only the nested bundle
        // saved under MAPVIEW_BUNDLE_KEY, and getMapAsync later calls onMapReady.
        mMapView = view.findViewById<MapView>(R.id.mapView)
        var mapViewBundle: Bundle? = null
        if (savedInstanceState != null) {
            mapViewBundle = savedInstanceState.getBundle(MAPVIEW_BUNDLE_KEY)
        }
        mMapView?.onCreate(mapViewBundle)
        mMapView?.getMapAsync(this) // requires onMapReady to be implemented

        // The guide opens automatically only once; the stored flag keeps it closed on later
        // visits.
        if (!DGSharedPreferences.getPreferences(DGSharedPreferences.KEY_SHOW_MAP_GUIDE, false)){
            onTapMapGuide()
            DGSharedPreferences.setPreferences(DGSharedPreferences.KEY_SHOW_MAP_GUIDE, true)
        }

        if (isDetail) return
    }

    // Guide starts hidden; the back and next bubbles drive mGuideStep through 0 to 4.
    private fun initGuide(){
        map_guide_layout.visibility = View.GONE

        mapguide_bubble_back.setOnClickListener { view -> onTapGuideBack() }
        mapguide_bubble_next.setOnClickListener { view -> onTapGuideNext() }

        listArrow = arrayOf<View>(mapguide_location_arrow, mapguide_category_arrow, mapguide_cat_arrow, mapguide_drop_arrow, mapguide_fav_arrow)

        arrayMessage = resources.getStringArray(R.array.mapguide_message)
        arrayTitles = resources.getStringArray(R.array.mapguide_title)
    }

    // Back on step 0 closes the guide and turns the map's gestures and listeners back on.
    private fun onTapGuideBack(){
        if (mGuideStep > 0) {
            mGuideStep--
            setGuideSelector(mGuideStep)
        } else {
            map_guide_layout.visibility = View.GONE
            setMapEnabled(true)
        }
    }

    // Step 4 is the last index of the five guide pages, so next on it acts as Done and closes the
    // guide.
    private fun onTapGuideNext(){
        if (mGuideStep < 4) {
            mGuideStep++
            setGuideSelector(mGuideStep)
        } else {
            map_guide_layout.visibility = View.GONE
            setMapEnabled(true)
        }
    }

    // While the guide is open, map gestures, click listeners and both buttons are off; enabling
    // attaches this fragment again as the map, long-click and marker listener.
    private fun setMapEnabled(enabled:Boolean){
        val listener = if (enabled) this else null
        mGoogleMap?.uiSettings?.setAllGesturesEnabled(enabled)
        mGoogleMap?.setOnMapClickListener(listener)
        mGoogleMap?.setOnMapLongClickListener(listener)
        mGoogleMap?.setOnMarkerClickListener(listener)
        bt_gps.isEnabled = enabled
        bt_category.isEnabled = enabled
    }

    // Always restarts at step 0 and locks the map until the guide is closed.
    private fun onTapMapGuide(){
        mGuideStep = 0
        map_guide_layout.visibility = View.VISIBLE
        setMapEnabled(false)
        setGuideSelector(mGuideStep)

        FirebaseAnalyticsHelper.logEvent(
            context!!,
            FirebaseAnalyticsHelper.CATEGORY_PAGE,
            "Map",
            "Guide")
    }

    // Refreshes the bubble text, page dots, visible arrow and highlighted target, then places the
    // bubble next to that step's arrow; step 4 labels the next button Done.
    private fun setGuideSelector(selectIndex:Int){
        mapguide_bubble_next.text = getString(if (selectIndex == 4 ) R.string.mapguide_done else R.string.mapguide_next)

        mapguide_bubble_back.setTextColor(resources.getColor(R.color.search_tab_blue))
        mapguide_bubble_title.text = arrayTitles[selectIndex]
        mapguide_bubble_message.text = arrayMessage[selectIndex]

        setSelectedGuide(mapguide_selector0, selectIndex == 0)
        setSelectedGuide(mapguide_selector1, selectIndex == 1)
        setSelectedGuide(mapguide_selector2, selectIndex == 2)
        setSelectedGuide(mapguide_selector3, selectIndex == 3)
        setSelectedGuide(mapguide_selector4, selectIndex == 4)

        // Only the arrow of the current step is visible; the others stay INVISIBLE, so they keep
        // their layout space.
        for (i in listArrow.indices){
           listArrow[i].visibility = if (i == selectIndex) View.VISIBLE else View.INVISIBLE
        }

        // Bubble width is 300 dp converted to pixels, while the 20 start and end margins are set
        // as raw pixels.
        val bubbleWidth = Utility.dp2px(activity!!, 300)
        val layoutParam = RelativeLayout.LayoutParams(bubbleWidth, RelativeLayout.LayoutParams.WRAP_CONTENT)
        layoutParam.marginStart = 20
        layoutParam.marginEnd = 20

        setShowGuideItem(selectIndex)

        // Placement per step: above the arrow for 0, above and right-aligned for 1, below and
        // centered for 2, below for 3, below and right-aligned for 4.
        var  headerId = listArrow[selectIndex].id
        when(selectIndex){
            0 -> {
                layoutParam.addRule(RelativeLayout.ABOVE, headerId)
            }
            1 -> {
                layoutParam.addRule(RelativeLayout.ABOVE, headerId)
                layoutParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            }
            2 -> {
                layoutParam.addRule(RelativeLayout.BELOW, headerId)
                layoutParam.addRule(RelativeLayout.CENTER_HORIZONTAL)
            }
            3 -> {
                layoutParam.addRule(RelativeLayout.BELOW, headerId)
            }
            4 -> {
                layoutParam.addRule(RelativeLayout.BELOW, headerId)
                layoutParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            }
        }

        // New layout params replace the old ones, so rules from the previous step do not carry
        // over.
        mapguide_bubble_layout.layoutParams = layoutParam
    }

    private fun setSelectedGuide(imageView : ImageView, isSelected : Boolean){
        imageView.setImageResource(if (isSelected) R.drawable.circle_blue else R.drawable.circle_empty)
    }

    // Hides all four highlight images and then shows the one for this step; step 4 and any other
    // value leave all of them hidden.
    fun setShowGuideItem(pos: Int){
        mapguide_location_btn.visibility = View.GONE
        mapguide_category_btn.visibility = View.GONE
        mapguide_cat_pin.visibility = View.GONE
        mapguide_drop_pin.visibility = View.GONE

        when(pos){
            0 -> {
                mapguide_location_btn.visibility = View.VISIBLE
            }
            1 -> {
                mapguide_category_btn.visibility = View.VISIBLE
            }
            2 -> {
                mapguide_cat_pin.visibility = View.VISIBLE
            }
            3 -> {
                mapguide_drop_pin.visibility = View.VISIBLE
            }
            else -> {} // nothing
        }
    }

    // Opens the bookmark list in "List" mode through the host activity with
    // GetBookmarkRequestCode; onActivityResult here handles that code.
    private fun onTapFavoriteLocation() {
        val intent = Intent(context, BookmarkActivity::class.java)
        val bundle = Bundle()
        bundle.putString("SCREEN_NAME","List")
        intent.putExtras(bundle)
        mActivity?.startActivityForResult(intent, GetBookmarkRequestCode)

    }

    // Resets every part of route state: panel, polyline, both pins, endpoints, both cached
    // directions and the pending bookmark and store.
    private fun onTapCloseRoute() {
        val layout_routing = view?.findViewById<FrameLayout>(R.id.routing_info_layout)
        layout_routing?.visibility = View.INVISIBLE
        mRouteState = StateRouteUnselect
        mPolyline?.remove()
        mStartDropPin?.remove()
        mGoalDropPin?.remove()
        mStartLocation = null
        mGoalLocation = null
        mDirectionDrive = null
        mDirectionWalk = null
        mSelectedBookmark = null
        mSelectedStore = null

        val startNaviLayout = view?.findViewById<RelativeLayout>(R.id.start_navi_layout)
        startNaviLayout?.visibility = View.GONE

        // Filters again because a walking route may have cut the clusters down to the selected
        // store.
        mPresenter?.filterStore(mSelectedFilter)
    }

    // isBearing must be set before startUpdateBearing, which registers the sensor only when the
    // flag is true; isNavigation makes updateCamera tilt the view.
    private fun onStartNavigation() {
        isBearing = true
        isNavigation = true
        startUpdateBearing()
        route_box.visibility = View.GONE
        map_route_close_img.visibility = View.GONE

        bt_category.visibility = View.GONE
        bt_gps.visibility = View.GONE
        map_route_close_btn.visibility = View.VISIBLE

        FirebaseAnalyticsHelper.logEvent(
            context!!,
            FirebaseAnalyticsHelper.CATEGORY_PAGE,
            "Map",
            "Navigation")
    }

    // Unregisters the sensor before clearing isBearing, since stopUpdateBearing only acts while
    // the flag is true, then restores the controls and recenters flat and north-up on the last
    // fix.
    private fun onStopNavigation() {
        isNavigation = false
        stopUpdateBearing()
        isBearing = false
        route_box.visibility = View.VISIBLE
        map_route_close_img.visibility = View.VISIBLE

        bt_category.visibility = View.VISIBLE
        bt_gps.visibility = View.VISIBLE
        map_route_close_btn.visibility = View.GONE

        if (mCurrentLocation != null) {
            updateCamera(mCurrentLocation!!)
        }
    }

    // Example: from StateBearing (2), (2 + 1) % 3 gives StateNormal (0), which stops the compass.
    private fun onTapGPS() {
        mButtonState = (mButtonState + 1) % 3
        when (mButtonState) {
            StateNormal -> {
                this.bt_gps.setBackgroundResource(R.drawable.gps_white)
                onTapNormal()
            }
            StateLocation -> {
                this.bt_gps.setBackgroundResource(R.drawable.gps_blue)
                onTapCurrentLocation()
            }
            StateBearing -> {
                this.bt_gps.setBackgroundResource(R.drawable.gps_compass)

                onTapBearing()
                FirebaseAnalyticsHelper.logEvent(
                    context!!,
                    FirebaseAnalyticsHelper.CATEGORY_PAGE,
                    "Map",
                    "Compass")
            }
        }
    }

    // Reuses one filter dialog instance, refreshed with the presenter's categories each time; the
    // button stays selected until onDismiss.
    private fun onTapCategory() {
        this.bt_category.isSelected = true
        filterFragment.setFragmentCallback(this)
        filterFragment.mCategories = mPresenter!!.getCategories()
        mActivity?.showDialogFragment(filterFragment, FilterCategoryFragment.TAG)

        FirebaseAnalyticsHelper.logEvent(
            context!!,
            FirebaseAnalyticsHelper.CATEGORY_PAGE,
            "Map",
            "Category")
    }

    private val filterFragment : FilterCategoryFragment = FilterCategoryFragment()

    // Any state other than Unselect counts as active, including DropPin before a route is drawn.
    private fun isSearchRouteActivated(): Boolean {
        return mRouteState != StateRouteUnselect
    }

    /***********************************************
     ************** Route Handling *****************
     ************** Select navigation mode */

    private fun setRouteDirection(isWalk: Boolean) {
        // Shows progress, switches the mode tab, and either redraws the cached route for that mode
        // or requests a new one through activeSearchRoute; onDrawDirection or a failure dismisses
        // the progress.
        if (!mProgressDialog.isShowing) {
            mProgressDialog.show()
        }

        val selectedColor = resources.getColor(R.color.skyscanner_blue_text)
        val unselectedColor = resources.getColor(R.color.map_unselected_black)

        routeWalk_selector_line.visibility = if(isWalk) View.VISIBLE else View.INVISIBLE
        routeCar_selector_line.visibility = if(!isWalk) View.VISIBLE else View.INVISIBLE

        // Driving: a cached route is redrawn right away and no request is sent.
        if (!isWalk) {
            route_drive_img.setImageResource(R.drawable.map_drive_selected)
            route_drive_text.setTextColor(selectedColor)
            route_walk_img.setImageResource(R.drawable.map_walk_unselected)
            route_walk_text.setTextColor(unselectedColor)
            mTravelMode = MODE_DRIVING
            val direction :Direction? = mDirectionDrive
            if (direction != null) {
                onDrawDirection(direction)
                return
            }
        } else {
            route_drive_img.setImageResource(R.drawable.map_drive_unselected)
            route_drive_text.setTextColor(unselectedColor)
            route_walk_img.setImageResource(R.drawable.map_walk_selected)
            route_walk_text.setTextColor(selectedColor)

            mTravelMode = MODE_WALKING
            val direction :Direction? = mDirectionWalk
            if(direction != null){
                onDrawDirection(direction)
                return
            }else {
                // Walking with nothing cached: the clusters keep only the selected store, and
                // reclustering is posted to run after the current message.
                if (mSelectedStore != null) {
                    mClusterManager?.clearItems()
                    mClusterManager?.addItem(mSelectedStore)

                    val handler = Handler()
                    handler.post(object: Runnable {
                        override fun run() {
                            mClusterManager?.cluster()
                        }
                    })
                }
            }
        }
        // Reached only without a cached route; with either endpoint missing it just dismisses the
        // progress.
        activeSearchRoute(mTravelMode)
    }

    /*********************************************
     ************** Buttons handling ***************/
    private fun onTapNormal() {
        // Stops the sensor while isBearing is still true, so it really unregisters, then clears
        // the flag.
        stopUpdateBearing()
        isBearing = false
    }
    // Leaves bearing mode without unregistering, then asks for one fresh fix that centers the
    // camera.
    private fun onTapCurrentLocation() {
        isBearing = false
        getCurrentLocation()
    }
    // The start flag makes the first bearing update center on the user before later updates keep
    // the map center.
    private fun onTapBearing() {
        isBearing = true
        isClickStartBearing = true
        startUpdateBearing()
    }

    // Closing the route also applies the new filter through onTapCloseRoute.
    override fun onCategorySelected(categoryId: String) {
        mSelectedFilter = categoryId
        onTapCloseRoute()
        filterFragment.dismiss()
    }

    override fun onDismiss(dialog: DialogInterface?) {
        this.bt_category.isSelected = false
    }

    /*********************************************
     ************** GPS and Location *************/
    override fun onProviderEnabled(provider: String?) {
        // The LocationListener callbacks below only log; fixes actually arrive through the fused
        // client in getCurrentLocation.
        Log.d("LocationListener", "onProviderEnabled: $provider")
    }

    override fun onProviderDisabled(provider: String?) {
        Log.d("LocationListener", "onProviderDisabled: $provider")
    }

    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
        Log.d("LocationListener", "onStatusChanged: $provider")
    }

    // During route search a fix never moves the camera; in the CurrentLocation state it becomes
    // the start point and a walking route is requested, otherwise the camera centers on it unless
    // bearing mode is on.
    override fun onLocationChanged(location: Location?) {
        if (location == null) return

        Log.d("LocationListener", "onLocationChanged: $location")

        mCurrentLocation = location

        if (isSearchRouteActivated()) {
            if (mRouteState == StateRouteCurrentLocation) {
                mStartLocation = LatLng(location.latitude, location.longitude)
                setRouteDirection(true)
            }
            return // Should not update the map (camera)
        }
        if (!isBearing) {
            if (mCurrentLocation != null) {
                updateCamera(mCurrentLocation!!)
            }
        }
    }

    // Converts the rotation vector to a 4x4 rotation matrix, takes the azimuth from getOrientation
    // in radians, and adds the magnetic declination at the last fix to get the heading used as the
    // camera bearing.
    override fun onSensorChanged(event: SensorEvent?) {
        if (event != null) {
            if (event.sensor?.type == Sensor.TYPE_ROTATION_VECTOR) {
                // For geo-field
                val loc  = mCurrentLocation  ?: return

                val geomagneticField = GeomagneticField(
                    loc.latitude.toFloat(),
                    loc.longitude.toFloat(),
                    loc.altitude.toFloat(),
                    System.currentTimeMillis()
                )

                val declination = geomagneticField.declination

                //azimuth (horizontal rotation)
                // This angle is often referred to as the azimuth.
                // Once the device's rotation matrix is known, we can compute it with SensorManager.getOrientation()
                val orientation = FloatArray(3)
                // Example: an azimuth of 0.5 rad is about 28.6 degrees, and with a declination of
                // -7.5 the bearing becomes about 21.1 degrees.
                val rotationMatrix = FloatArray(16)
                SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)
                SensorManager.getOrientation(rotationMatrix, orientation)

                val bearing = Math.toDegrees(orientation[0].toDouble()) + declination

                // Setting the bearing also makes hasBearing true, which updateCamera checks before
                // rotating the map.
                mCurrentLocation!!.bearing = bearing.toFloat()

                updateCamera(mCurrentLocation!!)
            }
        }
    }

    // Accuracy changes are ignored.
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }

    // Without permission it stops quietly; with location services off it shows the enable-GPS
    // dialog; otherwise it asks for high-accuracy fixes every 10 s, at most every 2 s, and keeps
    // only the first.
    @SuppressLint("MissingPermission")
    private fun getCurrentLocation() {
        context?.let {
            if (!it.checkLocationPermissions()) {
                if (mProgressDialog.isShowing) {
                    mProgressDialog.dismiss()
                }
                return
            }

            if(!it.isLocationServiceEnabled()) {
                if (mProgressDialog.isShowing) {
                    mProgressDialog.dismiss()
                }
                onSearchRouteFailed(getString(R.string.location_disabled), getString(R.string.localtion_disabled_title))
                return
            }

            try {
                val lastLocation = LocationRequest()
                lastLocation.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
                lastLocation.interval = 10000
                lastLocation.fastestInterval = 2000

                // The callback is kept in mLocationCallback so onDestroy can remove it if no fix
                // arrives first.
                fusedLocationClient.requestLocationUpdates(lastLocation, object: LocationCallback() {
                    override fun onLocationResult(p0: LocationResult?) {
                        // Only the first result is used; updates are removed afterwards
                        if (p0 == null) {
                            Constant.GPS_ON  = false
                            onSearchRouteFailed(getString(R.string.location_disabled), getString(R.string.localtion_disabled_title))
                            return
                        }
                        // The fix makes navigation possible, so the start button and its divider
                        // are shown.
                        start_navi_layout?.visibility = View.VISIBLE
                        navi_divider?.visibility = View.VISIBLE

                        onLocationChanged(p0.lastLocation)
                        fusedLocationClient.removeLocationUpdates(this)
                    }
                }.also { mLocationCallback = it }, null)
            } catch (e: Throwable) {
                e.printStackTrace()
                onSearchRouteFailed(e.localizedMessage)
            }
        }
    }

    // Sets up the map once it is ready: map type or style, permission, camera, clusterer,
    // listeners, and then markers for the current mode.
    @SuppressLint("MissingPermission")
    override fun onMapReady(googleMap: GoogleMap?) {
        if (googleMap != null) {
            mInfoWindowManager?.onMapReady(googleMap);
            mGoogleMap = googleMap

            // A saved camera from earlier visits to the map tab restores the map type and skips
            // the style; without one, the style hides business POIs and keeps transit visible.
            val mapStateManager = MapStateManager(context!!)
            val position = mapStateManager.savedCameraPosition
            if(position != null) {
                mGoogleMap!!.mapType = mapStateManager.savedMapType
            } else {
                googleMap.setMapStyle(mapStyle)
            }

            // A detail store other than "L" centers on the store and never requests permission or
            // location.
            if (isDetail && mStoreBrief!!.storeType != "L") {
                googleMap.moveCamera(
                    CameraUpdateFactory.newLatLngZoom(LatLng(
                        mStoreBrief!!.latitude!!,
                        mStoreBrief!!.longitude!!
                    ),
                        ZOOM_LEVEL
                    )
                )
            } else {
                // Asks for fine location, and from Android Q also background location; the
                // my-location layer is turned on now if already granted, or later in
                // onRequestPermissionsResult.
                if(!context!!.checkLocationPermissions()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        requestPermissions(
                            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                            REQUEST_PERMISSION
                        )
                    } else{
                        requestPermissions(
                            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                            REQUEST_PERMISSION
                        )
                    }
                } else {
                    googleMap.isMyLocationEnabled = true
                }

                // Camera order: saved position first; else, with location on and permitted, the
                // "L" store or the last known coordinates in Constant; else defaultLocation.
                if(position != null) {
                    val camera = CameraUpdateFactory.newCameraPosition(position)
                    mGoogleMap!!.moveCamera(camera)
                } else {
                    if (context!!.isLocationServiceEnabled() && context!!.checkLocationPermissions()) {
                        if (mStoreBrief != null && mStoreBrief!!.storeType == "L") {
                            googleMap.moveCamera(
                                    CameraUpdateFactory.newLatLngZoom(
                                            LatLng(mStoreBrief!!.latitude!!, mStoreBrief!!.longitude!!),
                                            ZOOM_LEVEL
                                    )
                            )
                            // Marks the one-shot location request as done, so the camera stays on
                            // the "L" store instead of jumping to the user.
                            mSendTrackCurrentLocation = true
                        } else if (Constant.CURRENT_LAT != null && Constant.CURRENT_LON != null) {
                            googleMap.moveCamera(
                                    CameraUpdateFactory.newLatLngZoom(
                                            LatLng(Constant.CURRENT_LAT!!, Constant.CURRENT_LON!!),
                                            ZOOM_LEVEL
                                    )
                            )
                        }
                    } else {
                        googleMap.moveCamera(
                                CameraUpdateFactory.newLatLngZoom(
                                        defaultLocation,
                                        ZOOM_LEVEL
                                )
                        )
                    }
                }
            }
            // The built-in location button is hidden because bt_gps takes its place.
            mGoogleMap?.uiSettings!!.isMyLocationButtonEnabled = false


            // Store markers
            mClusterManager = ClusterManager<StoreShotageModel>(context, mGoogleMap)
            // Wraps the clustering algorithm in the pre-caching decorator; the renderer gets this
            // fragment, the map, the manager and the presenter's categories.
            mClusterManager?.algorithm =
                    PreCachingAlgorithmDecorator(NonHierarchicalZeroBasedAlgorithm(true))
            mClusterManager?.renderer = MapStoreRenderer(
                this,
                context!!,
                mGoogleMap!!,
                mClusterManager!!,
                mPresenter!!.getCategories()
            )

            // Reclusters whenever the camera settles; click and long-click go to this fragment for
            // info windows and pins.
            mGoogleMap?.setOnCameraIdleListener(mClusterManager)
            mGoogleMap?.setOnMapClickListener(this)
            mGoogleMap?.setOnMarkerClickListener(this)
            mGoogleMap?.setOnMapLongClickListener(this)

            // Detail mode shows only the passed store, clustered on the next message loop.
            if (isDetail && mStoreBrief!!.storeType != "L") {
                mClusterManager?.addItem(mStoreBrief)
                val handler = Handler()
                handler.post(object: Runnable {
                    override fun run() {
                        mClusterManager?.cluster()
                    }
                })
            } else {
                // Other modes load markers through the presenter, which answers in
                // onFiltedCategory; the checks below only decide whether to fetch the user's
                // location.
                mPresenter?.filterStore(mSelectedFilter)

                if(!activity!!.checkLocationPermissions()) {
                    return
                }

                if(!activity!!.isLocationServiceEnabled()) {
                    onSearchRouteFailed(getString(R.string.location_disabled), getString(R.string.localtion_disabled_title))
                    return
                }

                // The first ready map with location on logs the event and requests a fix once.
                if (!mSendTrackCurrentLocation) {
                    mSendTrackCurrentLocation = true
                    FirebaseAnalyticsHelper.logEvent(
                        context!!,
                        FirebaseAnalyticsHelper.CATEGORY_PAGE,
                        "Map",
                        "Current Location")

                    onTapCurrentLocation()
                }

                // An "L" store becomes a dropped pin with its info window, as if the user had
                // long-pressed there.
                if (mStoreBrief != null) {
                    if (mStoreBrief!!.storeType == "L") {
                        onDroppedPin(LatLng(mStoreBrief!!.latitude!!, mStoreBrief!!.longitude!!))
                    }
                }
            }
        }
    }

    // Only the first grant is checked, which is fine location in both request arrays; on success
    // the my-location layer is turned on if the map exists.
    @SuppressLint("MissingPermission")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_PERMISSION) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if(mGoogleMap != null) {
                    mGoogleMap?.isMyLocationEnabled = true
                }
            }
        }
    }

    // Posted so the marker update runs as a separate message; stores without both coordinates are
    // skipped, and the old items are cleared before the new ones are clustered.
    override fun onFiltedCategory(listFiltered: Array<StoreShotageModel>) {
        val handler = Handler()
        handler.post(object: Runnable {
            override fun run() {
                mClusterManager?.clearItems()

                for (store in listFiltered) {
                    if (store.latitude != null && store.longitude != null) {
                        mClusterManager?.addItem(store)
                    }
                }

                mClusterManager?.cluster()
            }})
    }


    // Keeps the current zoom and moves without animation; navigation adds a 67.5 degree tilt.
    private fun updateCamera(location: Location) {
        if (mGoogleMap?.cameraPosition == null) return
        val currentZoom: Float = mGoogleMap?.cameraPosition!!.zoom
        val mapViewCenter: LatLng? = mGoogleMap?.cameraPosition!!.target

        // Tilt the camera while navigating; keep the current center while following the bearing
        val driveMapAngle = if(isNavigation) 67.5f else 0f
        // Following a heading keeps the current center so the map only rotates, except on the
        // first update after choosing bearing mode, which centers on the fix.
        val oldCenter = if (mapViewCenter != null && isBearing && location.hasBearing() && !isClickStartBearing) mapViewCenter else LatLng(location.latitude, location.longitude)
        isClickStartBearing = false
        val builder = CameraPosition.Builder().target(oldCenter).zoom(currentZoom).tilt(driveMapAngle)
        if (isBearing && location.hasBearing()) {
            Log.d("Map","updateCamera: bearing=" +location.bearing);
            builder.bearing(location.bearing)
        } else {
            builder.bearing(0f)
        }
        mGoogleMap?.moveCamera(CameraUpdateFactory.newCameraPosition(builder.build()))
    }

    /*********************************************
     ************** Android Lifecycle *************/
    override fun onSaveInstanceState(outState: Bundle) {
        // Reuses or creates the nested bundle under MAPVIEW_BUNDLE_KEY for the MapView, then lets
        // the info window manager save into the outer bundle.
        super.onSaveInstanceState(outState)

        var mapViewBundle = outState.getBundle(MAPVIEW_BUNDLE_KEY)
        if (mapViewBundle == null) {
            mapViewBundle = Bundle()
            outState.putBundle(MAPVIEW_BUNDLE_KEY, mapViewBundle)
        }

        mMapView?.onSaveInstanceState(mapViewBundle)
        mInfoWindowManager?.onSaveInstanceState(outState);
    }

    // Highlights the map tab only in map-tab mode, and registers the compass again if bearing mode
    // was on.
    override fun onResume() {
        super.onResume()
        mMapView?.onResume()
        if (activity  is MainActivity && !isDetail && !isBookmark) {
            (activity as MainActivity).activeTabLayout(MainActivity.TAB.MAP.value)
        }
        startUpdateBearing()
    }

    private fun startUpdateBearing() {
        if(isBearing) {
            // Registers only while isBearing, so resuming in normal mode leaves the sensor off.
            mSensorManager?.registerListener(this, mRotationVectorSensor, 3)
        }
    }

    // Unregisters every sensor this fragment listens to, but only while isBearing is true.
    private fun stopUpdateBearing() {
        if(isBearing) {
            mSensorManager?.unregisterListener(this)
        }
    }

    // MapView lifecycle forwarding; each fragment callback calls the matching MapView method.
    override fun onStart() {
        super.onStart()
        mMapView?.onStart()
    }

    override fun onStop() {
        super.onStop()
        mMapView?.onStop()
    }

    // Stops the compass and, in map-tab mode only, saves camera and map type for onMapReady to
    // restore next time.
    override fun onPause() {
        mapView.onPause()
        super.onPause()

        stopUpdateBearing()

        if (!isDetail && !isBookmark) {
            val mapStateManager = MapStateManager(context!!)
            mapStateManager.saveMapState(mGoogleMap)
        }
    }

    // mDrawerToggle is set only in the map-tab branch, which also assigns drawer_layout, so the
    // removal touches drawer_layout only when it was assigned.
    override fun onDestroyView() {
        super.onDestroyView()
        mDrawerToggle?.let { drawer_layout.removeDrawerListener(it) }
    }

    // Cancels a location request still waiting for its first fix, then tears down info windows and
    // the MapView.
    override fun onDestroy() {
        mLocationCallback?.let { fusedLocationClient.removeLocationUpdates(it) }
        mInfoWindowManager?.onDestroy()
        mMapView?.onDestroy()
        super.onDestroy()
    }

    // Forwarded so the MapView can release memory.
    override fun onLowMemory() {
        super.onLowMemory()
        mMapView?.onLowMemory()
    }

    /*********************************************
     ************** Listener for Map events */
    override fun onMarkerDragStart(marker: Marker?) {
    }

    override fun onMarkerDrag(marker: Marker?) {
    }

    override fun onMarkerDragEnd(marker: Marker?) {
    }

    // During route search it returns false so the map's default marker handling applies; otherwise
    // it toggles the window stored in the marker's tag and consumes the click, doing nothing when
    // the tag is not an InfoWindow.
    override fun onMarkerClick(marker: Marker?): Boolean {
        if (isSearchRouteActivated()) {
            return false
        }

        if (marker != null) {
            mInfoWindow = marker.tag as? InfoWindow
            toggleInfo();
        }

        return true;
    }

    // Toggles the last clicked marker's window; the false argument is passed on to the info window
    // manager.
    private fun toggleInfo() {
        if (mInfoWindow != null) {
            mInfoWindowManager?.toggle(mInfoWindow!!, false);
        }
    }

    // Hides the last clicked window, if any.
    private fun hideInfo() {
        mInfoWindow?.let { mInfoWindowManager?.hide(it, false) }
    }

    // A tap on empty map closes any open info window.
    override fun onMapClick(latLng: LatLng?) {
        hideInfo();
    }

    // Long-press drops a pin unless a route is already displayed; in the DropPin state that pin
    // becomes the route start.
    override fun onMapLongClick(latLng: LatLng?) {
        if (mRouteState == StateRouteDisplay) { // a route is already displayed
            return
        }

        if (latLng != null) {
            onDroppedPin(latLng)
        }
    }

    // Only logs and consumes the click; marker clicks are handled in onMarkerClick.
    override fun onClusterItemClick(store: StoreShotageModel?): Boolean {
        Log.d("MapView", "onClusterItemClick: ${store?.storeCode}")

        return true
    }

    /***************************************************
     *************** Information Window methods *********
     ***************/
     override fun onTapMapDetail(store: StoreShotageModel?) {
         // Looks up the full store by its code and opens detail only when the lookup finds it.
         hideInfo();

         val model = StoreLocal.findStoreByStoreCode(store!!.storeCode)
         if (model != null ) {
             mActivity?.gotoDetail(model , StoreDetailActivity.SCREEN_TOP_DETAIL)
         }
    }

    // Opens the route dialog toward the store's position and remembers the store for walking-mode
    // clustering.
    override fun onTapRouteSearch(store: StoreShotageModel?) {
        hideInfo()

        FirebaseAnalyticsHelper.logEvent(
            context!!,
            FirebaseAnalyticsHelper.CATEGORY_PAGE,
            "Map",
            "Route search")

        if (store != null) {
            mRouteSearchFragment = RouteSearchFragment.newInstance(store.position)
            mRouteSearchFragment!!.setFragmentCallback(this)
            mActivity?.showDialogFragment(mRouteSearchFragment!!, RouteSearchFragment.TAG)
            mSelectedStore = store
        }
    }

    // Opens the bookmark editor at the pin's coordinates only when a network is available;
    // otherwise it shows the no-connection dialog.
    override fun onTapPinBookmark(location: LatLng) {
        hideInfo()

        if(Utility.isNetworkAvailable(context!!)){
            val intent = Intent(context, BookmarkActivity::class.java)
            val bundle = Bundle()
            bundle.putString("SCREEN_NAME","Edit")
            bundle.putDouble("lat", location.latitude)
            bundle.putDouble("lon", location.longitude)
            intent.putExtras(bundle)
            startActivity(intent)
        } else{
            DialogHelper.showNoConnectionDialog(context!!)
        }
    }


    // A pin-based search always starts in walking mode and forgets any earlier selected store.
    override fun onTapPinRouteSearch(location: LatLng) {
        hideInfo()

        FirebaseAnalyticsHelper.logEvent(
            context!!,
            FirebaseAnalyticsHelper.CATEGORY_PAGE,
            "Map",
            "Route search")

        mTravelMode = MODE_WALKING
        mRouteSearchFragment = RouteSearchFragment.newInstance(location)
        mRouteSearchFragment!!.setFragmentCallback(this)
        mActivity?.showDialogFragment(mRouteSearchFragment!!, RouteSearchFragment.TAG)
        mSelectedStore = null
    }

    /**
     * Route Selection methods
     */
    override fun onTapSearchToCurrentLocation(location: LatLng) {
        // The chosen point becomes the goal and the route waits for a fresh GPS fix;
        // onLocationChanged then sets the start and requests a walking route.
        mProgressDialog.show()
        mRouteSearchFragment?.dismiss()
        mRouteSearchFragment = null
        mRouteState = StateRouteCurrentLocation
        mGoalLocation = location
        getCurrentLocation()
    }

    // The chosen point becomes the goal; the next dropped pin, from a long-press or bookmark,
    // becomes the start and triggers the route.
    override fun onTapSearchToDroppedPin(location: LatLng) {
        mRouteSearchFragment?.dismiss()
        mRouteSearchFragment = null
        mRouteState = StateRouteDropPin
        mGoalLocation = location
    }

    // Same as choosing a dropped pin, but the bookmark list opens so the chosen bookmark supplies
    // that start pin.
    override fun onTapSearchToFavoriteLocation(location: LatLng) {
        mRouteSearchFragment?.dismiss()
        mRouteSearchFragment = null
        mRouteState = StateRouteDropPin
        mGoalLocation = location

        onTapFavoriteLocation()
    }

    // A cancelled bookmark pick drops the route search back to Unselect.
    fun onUnselectBookmarkLocation() {
        mRouteState = StateRouteUnselect
        mSelectedBookmark = null
    }

    fun onSelectBookmarkLocation(bookmark: BookmarkLocationModel) {
        mSelectedBookmark = bookmark
        checkSelectedBookmark()
    }

    // Drops a pin at the bookmark, which in the DropPin state also starts a route; the camera only
    // jumps there with no route search running, since a drawn route moves the camera to its
    // bounds.
    private fun checkSelectedBookmark() {
        if (mSelectedBookmark != null) {
            val location = LatLng(
                mSelectedBookmark!!.lat,
                mSelectedBookmark!!.lon
            )
            onDroppedPin(location)

            if (mRouteState == StateRouteUnselect) {
                mGoogleMap?.moveCamera(
                    CameraUpdateFactory.newLatLngZoom(
                        location,
                        ZOOM_LEVEL
                    )
                )
            }
            mSelectedBookmark = null
        }
    }

    // Only a RESULT_OK with data reads the "DATA" extra as a bookmark; any other result code
    // cancels the pick.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == GetBookmarkRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    val extras = data.extras
                    val bookmark = extras?.getSerializable("DATA")
                    onSelectBookmarkLocation(bookmark as BookmarkLocationModel)
                }
            } else {
                onUnselectBookmarkLocation()
            }
        }
    }

    // *********************************
    // Dropped Pin
    private fun onDroppedPin(latLng: LatLng) {
        // In the DropPin state the new pin replaces the goal pin, while its position becomes the
        // start and a walking route is requested; otherwise it replaces the start pin and attaches
        // an InfoWindow whose fragment offers bookmark and route actions.
        if (mRouteState == StateRouteDropPin) {
            mGoalDropPin?.remove()
            mGoalDropPin = addMarker(latLng)
            mStartLocation = latLng
            setRouteDirection(true)
        } else {
            mStartDropPin?.remove()
            mStartDropPin = addMarker(latLng)
            // The InfoWindow goes in the marker's tag so onMarkerClick can find and toggle it.
            mStartDropPin?.tag = mStartDropPin?.let { marker ->  InfoWindow(marker, MapStoreRenderer.markerSpec, PinInfoFragment.newInstance(this, latLng))
            }

            mStartLocation = latLng
        }
    }

    // Returns null before the map is ready; the empty title keeps the map's default info window
    // from showing.
    private fun addMarker(latLng: LatLng): Marker? {
        val bitmap = MapStoreRenderer.getBitmap(context!!, R.drawable.map_drop_pin)
        return mGoogleMap?.addMarker(MarkerOptions()
            .position(latLng)
            .title("")
            .icon(BitmapDescriptorFactory.fromBitmap(bitmap)))
    }

    // *********************************
    /** Search Route through Direction API */
    private fun activeSearchRoute(routeMode: String) {
        // Requests directions only when both endpoints exist; the result comes back in
        // onDrawDirection.
        Log.d("MapView", "activeSearchRoute: $routeMode")
        if (mStartLocation != null && mGoalLocation != null) {
            if (!mProgressDialog.isShowing) {
                mProgressDialog.show()
            }
            mPresenter?.getDirection(mStartLocation!!, mGoalLocation!!, routeMode)
        } else {
            if (mProgressDialog.isShowing) {
                mProgressDialog.dismiss()
            }
        }
    }

    // Uses only the first route and its first leg; an error, empty route list or empty leg list
    // goes to onSearchRouteFailed, which resets route state.
    override fun onDrawDirection(direction: Direction?) {
        if (mProgressDialog.isShowing) {
            mProgressDialog.dismiss()
        }

        if (direction != null && direction.isOK) {
            val routeList = direction.routeList
            if (routeList.isEmpty()) {
                onSearchRouteFailed(null)
                return
            }

            val route = routeList.first()
            val legList = route.legList
            if (legList.isEmpty()) {
                onSearchRouteFailed(null)
                return
            }

            // Set before drawing so long-presses and marker clicks are blocked while the route is
            // shown.
            mRouteState = StateRouteDisplay

            val leg = legList.first()
            val directionPositionList = leg.directionPoint
            val polylineOptions = PolylineOptions()
            polylineOptions.addAll(directionPositionList)
            polylineOptions.width(LINE_WIDTH)
            polylineOptions.color(Color.BLUE)
            polylineOptions.geodesic(true)
            mPolyline?.remove()
            mPolyline = mGoogleMap?.addPolyline(polylineOptions)

            // After the map displays route
            val builder = LatLngBounds.Builder()
            for (latLng in directionPositionList) {
                builder.include(latLng)
            }
            // Fits every point of the route on screen with 60 px padding.
            mGoogleMap?.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 60))

            // Walking routes are dotted and cached as mDirectionWalk; any other mode is solid and
            // cached as mDirectionDrive.
            val pattern: List<PatternItem>? = when (mTravelMode) {
                MODE_WALKING -> {
                    mDirectionWalk = direction
                    Arrays.asList(dot, gap)
                }
                else -> {
                    mDirectionDrive = direction
                    null
                }
            }

            mPolyline?.pattern = pattern

            // Set detail info of route
            val info_layout = view!!.findViewById<FrameLayout>(R.id.routing_info_layout)
            info_layout.visibility = View.VISIBLE

            if (mRouteState == StateRouteCurrentLocation) {
                val startNaviLayout = view!!.findViewById<RelativeLayout>(R.id.start_navi_layout)
                startNaviLayout.visibility = View.VISIBLE
            }

            val tv_min: TextView? = view?.findViewById(R.id.map_route_minute)
            // Duration and distance text come straight from the leg, the distance wrapped in
            // parentheses.
            tv_min!!.text = leg.duration.text

            val tv_dist: TextView? = view?.findViewById(R.id.map_route_km)
            tv_dist!!.text = " (${leg.distance.text})"
        } else {
            // A failed response shows its own error or the no-route text; a null direction passes
            // null, so no dialog appears but the route is still reset.
            onSearchRouteFailed(direction?.run {
                errorMessage
                    ?: getString(R.string.no_route_found)
            })
        }
    }
    private fun searchRouteDirection() {
    }

    // A non-empty title picks the enable-GPS dialog, otherwise a plain alert; in every case route
    // state is reset and store markers are filtered again.
    private fun onSearchRouteFailed(msg: String?, title: String? = null) {
        if (mProgressDialog.isShowing) {
            mProgressDialog.dismiss()
        }
        if(msg != null) {

            if(title != null && title.isNotEmpty()){
                DialogHelper.showAlertEnableGPS(context!!, msg, title)
            }
            else{
                DialogHelper.showAlertDialog(context!!, msg)
            }
        }
        mRouteState = StateRouteUnselect
        onTapCloseRoute()
    }


}
