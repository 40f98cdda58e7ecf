/*
 * Drives the map tab end to end under Robolectric: each test wipes Realm, reloads the stores
 * S001–S008, opens MainActivity on the map tab and waits for its clustered pins. The helpers reach
 * into MapFragment by reflection for its ClusterManager and tap the MapView with synthetic touch
 * events. Because the main looper only advances when idle() is called, every click is followed by
 * idle() or a waitUntil poll before anything is read. Most helpers need openMapTab to have run
 * first, since it is what sets the activity field.
 */
package jp.co.jaldevik.japanguide.tw

import android.Manifest
import android.os.Looper
import android.os.SystemClock
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.widget.GridView
import android.widget.TextView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.clustering.view.DefaultClusterRenderer
import io.realm.Realm
import jp.co.jaldevik.japanguide.tw.algorithm.NonHierarchicalZeroBasedAlgorithm
import jp.co.jaldevik.japanguide.tw.model.local.BookmarkStoreIdModel
import jp.co.jaldevik.japanguide.tw.model.local.StoreModel
import jp.co.jaldevik.japanguide.tw.model.local.StoreShotageModel
import jp.co.jaldevik.japanguide.tw.ui.about.AboutActivity
import jp.co.jaldevik.japanguide.tw.ui.main.MainActivity
import jp.co.jaldevik.japanguide.tw.ui.storeDetail.StoreDetailActivity
import jp.co.jaldevik.japanguide.tw.ui.tabMap.FilterCategoryFragment
import jp.co.jaldevik.japanguide.tw.ui.tabMap.MapFragment
import jp.co.jaldevik.japanguide.tw.utility.DGSharedPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MapTabTest {
    /**
     * Set only by openMapTab; a test that reads it without opening the tab first gets an
     * uninitialized-property error.
     */
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        // Clears every Realm table so each test sees exactly the imported stores, plus whatever
        // the test itself writes.
        Realm.getDefaultInstance().executeTransaction { it.deleteAll() }
        importServerStores()
        // The map guide was seen on an earlier visit.
        DGSharedPreferences.setPreferences(DGSharedPreferences.KEY_SHOW_MAP_GUIDE, true)
    }

    /**
     * Runs the tasks already queued on the paused main looper, so posted UI work is done before
     * the test reads views.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Permission is granted before the activity is built, so MainActivity sees it from creation;
     * with false the map opens without location access. The wait at the end lasts until the stores
     * have reached the clustering algorithm.
     */
    private fun openMapTab(locationAllowed: Boolean = true): MapFragment {
        if (locationAllowed) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.layout_tab_map).performClick()
        idle()
        val fragment = activity.mapfragment!!
        // The manager is null until the map is ready, which is why every step here is a safe call.
        waitUntil { clusterManager(fragment)?.algorithm?.items?.isNotEmpty() == true }
        return fragment
    }

    /**
     * mClusterManager is private, so reflection reads it; the result is null until MapFragment has
     * created it.
     */
    private fun clusterManager(fragment: MapFragment): ClusterManager<StoreShotageModel>? {
        val field = MapFragment::class.java.getDeclaredField("mClusterManager")
        field.isAccessible = true
        @Suppress("UNCHECKED_CAST")
        return field.get(fragment) as ClusterManager<StoreShotageModel>?
    }

    /** Waits until all eight stores stand on the map: six single pins and one grouped pin. */
    private fun waitForPins(fragment: MapFragment) = clusterManager(fragment)!!.let { manager ->
        waitUntil { manager.markerCollection.markers.size == 6 && manager.clusterMarkerCollection.markers.size == 1 }
        // Handing back the manager lets callers look up the grouped marker's cluster.
        manager
    }

    /**
     * Reflects the items the algorithm holds after filtering, not the markers drawn on screen, so
     * it can change before the pins are redrawn.
     */
    private fun shownCodes(fragment: MapFragment) = clusterManager(fragment)!!.algorithm.items.map { it.storeCode }.toSet()

    /**
     * getMapAsync may deliver the map in a later looper task, hence the poll instead of a direct
     * read.
     */
    private fun googleMap(fragment: MapFragment): GoogleMap {
        var map: GoogleMap? = null
        fragment.view!!.findViewById<MapView>(R.id.mapView).getMapAsync { map = it }
        waitUntil { map != null }
        return map!!
    }

    /** Pans (at the same zoom) to the point, then taps the pin standing on it, just above its foot. */
    private fun tapPinAt(fragment: MapFragment, point: LatLng) {
        val map = googleMap(fragment)
        map.moveCamera(CameraUpdateFactory.newLatLng(point))
        idle()
        // Projection turns the pin's coordinates into view pixels; after the camera move the point
        // is on screen.
        val p = map.projection.toScreenLocation(point)
        tap(fragment.view!!.findViewById(R.id.mapView), p.x.toFloat(), p.y - 10f)
    }

    /**
     * DOWN and UP share the downTime t and are 50 ms apart, short enough to read as a tap rather
     * than a long press.
     */
    private fun tap(view: View, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
        idle()
    }

    /**
     * Returns null when the popup's name view is absent or not shown; isShown is false if any
     * ancestor is hidden too.
     */
    private fun popupText(fragment: MapFragment): String? =
        fragment.view!!.findViewById<View>(R.id.mapViewContainer).findViewById<TextView>(R.id.map_store_name)
            ?.takeIf { it.isShown }?.text?.toString()

    @Test
    fun mapTabHasOneClusterItemPerStoreAndAGroupedPinForTwoStoresAtOnePoint() {
        val fragment = openMapTab()
        // One cluster item per store: all eight codes, including the two that share a point.
        assertEquals(setOf("S001", "S002", "S003", "S004", "S005", "S006", "S007", "S008"), shownCodes(fragment))
        val manager = waitForPins(fragment)
        // The renderer maps a marker back to its cluster; single() also checks that exactly one
        // grouped marker exists.
        val group = (manager.renderer as DefaultClusterRenderer<StoreShotageModel>)
            .getCluster(manager.clusterMarkerCollection.markers.single())
        assertEquals(setOf("S003", "S004"), group.items.map { it.storeCode }.toSet())
        // The grouped pin stands at the stores' shared coordinates, unchanged.
        assertEquals(LatLng(35.7148, 139.7967), group.position)
    }

    @Test
    fun categoryFilterKeepsItsStoresAndItsChildrensStores() {
        // S002 moves to "Japanese food" (12), a child of "Restaurants" (11), where S001 is.
        Realm.getDefaultInstance().executeTransaction {
            it.where(StoreShotageModel::class.java).equalTo("storeCode", "S002").findFirst()!!.categoryId = 12
            // Written in the same transaction so the map tab sees both the bookmark and the
            // category change when it first loads.
            it.copyToRealmOrUpdate(BookmarkStoreIdModel().apply { storeId = "1005" })
        }
        val fragment = openMapTab()
        // Reopens the category dialog for each choice, clicks the grid item at that position and
        // returns the label it showed, so a test can check which entry it picked.
        fun choose(position: Int): String {
            fragment.view!!.findViewById<View>(R.id.bt_category).performClick()
            idle()
            val dialog = activity.supportFragmentManager.findFragmentByTag(FilterCategoryFragment.TAG) as FilterCategoryFragment
            val grid = dialog.view!!.findViewById<GridView>(R.id.gridview)
            val name = grid.getChildAt(position).findViewById<TextView>(R.id.tvName).text.toString()
            grid.performItemClick(grid.getChildAt(position), position, position.toLong())
            idle()
            return name
        }
        // Choosing the parent keeps S001 (category 11) and S002 (child 12); waitUntil covers the
        // filter being applied after the click.
        assertEquals("Restaurants", choose(7))
        waitUntil { shownCodes(fragment) == setOf("S001", "S002") }
        // "recommend": type D stores, but not those of category 61 (S006).
        choose(3)
        waitUntil { shownCodes(fragment) == setOf("S001") }
        choose(11)
        waitUntil { shownCodes(fragment) == setOf("S005") }
        // Position 0 lifts the filter, so all eight stores come back.
        choose(0)
        waitUntil { shownCodes(fragment).size == 8 }
    }

    @Test
    fun pinTapShowsThatStoresPopupAndItsRowOpensTheDetailScreen() {
        // Location refused: the map opens at its default place (zoom 15), and the pins still open their popups.
        val fragment = openMapTab(locationAllowed = false)
        waitForPins(fragment)
        // Panning to S007's point keeps the zoom, so the single pin stays a single pin.
        tapPinAt(fragment, LatLng(35.6812, 139.7671))
        waitUntil { popupText(fragment) == "Marunouchi Hotel" }
        fragment.view!!.findViewById<View>(R.id.to_store_layout).performClick()
        // nextStartedActivity removes the intent it returns, so the later call sees only the
        // activity that the row opens.
        var started = shadowOf(activity).nextStartedActivity
        assertEquals(StoreDetailActivity::class.java.name, started.component!!.className)
        assertEquals("S007", (started.getSerializableExtra("DATA") as StoreModel).storeCode)
        assertEquals(StoreDetailActivity.SCREEN_TOP_DETAIL, started.getStringExtra("SCREEN_NAME"))

        // The grouped pin lists both stores; a row opens that store.
        tapPinAt(fragment, LatLng(35.7148, 139.7967))
        waitUntil { popupText(fragment) == "2 stores here" }
        val rows = fragment.view!!.findViewById<RecyclerView>(R.id.rvListStore)
        // single() fails if the name is missing or appears twice among the laid-out rows.
        val row = (0 until rows.childCount).map { rows.getChildAt(it).findViewById<TextView>(R.id.tvName) }
            .single { it.text == "Asakusa Tourist Notice" }
        row.performClick()
        started = shadowOf(activity).nextStartedActivity
        assertEquals("S004", (started.getSerializableExtra("DATA") as StoreModel).storeCode)

        // A tap on the map away from the pins hides the popup.
        tapPinAt(fragment, LatLng(35.7148, 139.7967))
        waitUntil { popupText(fragment) == "2 stores here" }
        tap(fragment.view!!.findViewById(R.id.mapView), 5f, 5f)
        assertNull(popupText(fragment))
    }

    @Test
    fun cameraSavedOnPauseComesBackOnTheNextMapReady() {
        val fragment = openMapTab()
        // Target, zoom 12, tilt 0 and bearing 30, each different from the map's own start, so
        // equality shows the saved camera came back.
        val camera = CameraPosition(LatLng(34.7, 135.5), 12f, 0f, 30f)
        googleMap(fragment).moveCamera(CameraUpdateFactory.newCameraPosition(camera))
        // Leaving for the top tab and returning takes the map fragment through pause and back.
        activity.findViewById<View>(R.id.layout_tab_top).performClick()
        idle()
        activity.findViewById<View>(R.id.layout_tab_map).performClick()
        idle()
        assertEquals(camera, googleMap(fragment).cameraPosition)

        // A new main screen starts from no saved camera.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // isNullOrEmpty accepts both a removed key and one cleared to an empty value.
        assertTrue(DGSharedPreferences.getPreferences(DGSharedPreferences.KEY_MAP_STATE).isNullOrEmpty())
    }

    @Test
    fun drawerAboutOpensAboutAlone() {
        openMapTab()
        activity.findViewById<View>(R.id.nav_intro).performClick()
        assertEquals(AboutActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // A second nextStartedActivity being null shows the drawer item started nothing besides
        // AboutActivity.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun zeroBasedAlgorithmGroupsOnlyStoresAtTheSamePoint() {
        // Only id and coordinates matter to the algorithm here.
        fun store(id: String, lat: Double, lon: Double) = StoreShotageModel(store_id = id, latitude = lat, longitude = lon)
        val a = store("a", 35.7148, 139.7967)
        val b = store("b", 35.7148, 139.7967)
        val c = store("c", 35.7149, 139.7967)
        val algorithm = NonHierarchicalZeroBasedAlgorithm<StoreShotageModel>(true)
        algorithm.addItems(listOf(a, b, c))
        // At any zoom, even the widest: a and b make one group, c (about 11 m away) stays apart.
        for (zoom in listOf(2.0, 21.0)) {
            val clusters = algorithm.getClusters(zoom).map { cluster -> cluster.items.map { it.storeId }.toSet() }.toSet()
            assertEquals(setOf(setOf("a", "b"), setOf("c")), clusters)
        }
        // Removing b leaves a alone at the shared point, so it is reported as a group of one.
        algorithm.removeItem(b)
        assertEquals(setOf(setOf("a"), setOf("c")), algorithm.getClusters(15.0).map { cl -> cl.items.map { it.storeId }.toSet() }.toSet())
        assertEquals(listOf("a", "c"), algorithm.items.map { it.storeId }.sorted())
    }

    @Test
    fun categoryDialogRecreatedBySystemStillShowsItsNames() {
        // The same steps as openMapTab, but the controller is kept so the activity can be
        // recreated.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.get().findViewById<View>(R.id.layout_tab_map).performClick()
        idle()
        controller.get().mapfragment!!.view!!.findViewById<View>(R.id.bt_category).performClick()
        idle()
        controller.recreate()   // e.g. after rotation: the dialog comes back without what the map handed it
        idle()
        val dialog = controller.get().supportFragmentManager.findFragmentByTag(FilterCategoryFragment.TAG) as FilterCategoryFragment
        val grid = dialog.view!!.findViewById<GridView>(R.id.gridview)
        // Position 7 must still be labelled Restaurants, as it is on a first open.
        assertEquals("Restaurants", grid.getChildAt(7).findViewById<TextView>(R.id.tvName).text.toString())
    }
}
