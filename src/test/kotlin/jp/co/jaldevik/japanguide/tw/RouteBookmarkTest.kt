/*
 * Covers the map tab's dropped pins, route drawing and location bookmarks, plus the
 * BookmarkActivity screens that list, rename and delete them. Each test starts from empty Realm
 * with the stores imported, fine location granted and GPS enabled, then opens the map tab through
 * openMapTab, which returns the activity, fragment, MapView and GoogleMap together. Gestures go to
 * the MapView as MotionEvents; long presses are made by advancing the looper clock between DOWN
 * and UP. Private fragment and map fields are read by reflection, and Geocoder is replaced per
 * test by shadow classes that answer or fail without a network.
 */
package jp.co.jaldevik.japanguide.tw

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.EditText
import android.widget.TextView
import com.akexorcist.googledirection.DirectionCallback
import com.akexorcist.googledirection.GoogleDirection
import com.akexorcist.googledirection.model.Direction
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.Dot
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.Polyline
import io.realm.Realm
import jp.co.jaldevik.japanguide.tw.model.local.BookmarkLocationModel
import jp.co.jaldevik.japanguide.tw.ui.bookmark.BookmarkActivity
import jp.co.jaldevik.japanguide.tw.ui.bookmark.ConfirmBookmarkFragment
import jp.co.jaldevik.japanguide.tw.ui.bookmark.ListBookmarkFragment
import jp.co.jaldevik.japanguide.tw.ui.main.MainActivity
import jp.co.jaldevik.japanguide.tw.ui.tabMap.MapFragment
import jp.co.jaldevik.japanguide.tw.ui.tabMap.PinInfoFragment
import jp.co.jaldevik.japanguide.tw.ui.tabMap.RouteSearchFragment
import jp.co.jaldevik.japanguide.tw.utility.DGSharedPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import java.io.IOException
import java.time.Duration
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class RouteBookmarkTest {

    @Before
    fun setUp() {
        Realm.getDefaultInstance().executeTransaction { it.deleteAll() }
        importServerStores()
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // With only the permission granted, the GPS provider would stay disabled; the test enables
        // it so the map takes the location-on path.
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        DGSharedPreferences.setPreferences(DGSharedPreferences.KEY_SHOW_MAP_GUIDE, true)
    }

    /**
     * Holds what the helpers need at once; map is the instance getMapAsync delivered for this
     * mapView.
     */
    private class MapTab(val activity: MainActivity, val fragment: MapFragment, val mapView: MapView, val map: GoogleMap)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Opens the map tab as a user does: the tab, then Yes on the daily confirmation. */
    private fun openMapTab(): MapTab {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.layout_tab_map).performClick()
        idle()
        /**
         * The confirmation may not appear, so Yes is pressed only on a dialog that is showing;
         * otherwise nothing happens.
         */
        ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.getButton(DialogInterface.BUTTON_POSITIVE)?.performClick()
        idle()
        val fragment = activity.mapfragment!!
        val mapView = fragment.view!!.findViewById<MapView>(R.id.mapView)
        var map: GoogleMap? = null
        mapView.getMapAsync { map = it }
        waitUntil { map != null }
        return MapTab(activity, fragment, mapView, map!!)
    }

    /**
     * Between DOWN and UP the looper clock moves forward by holdMs, so timed callbacks such as the
     * long-press check fire during the hold. UP carries the advanced uptime, which makes the
     * gesture last that long.
     */
    private fun touch(tab: MapTab, x: Float, y: Float, holdMs: Long) {
        val t = SystemClock.uptimeMillis()
        tab.mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs))
        tab.mapView.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0))
        idle()
    }

    /** Long-presses the map at a point of the view (fractions of its size) and returns the dropped pin. */
    private fun dropPin(tab: MapTab, fx: Float, fy: Float): Marker? {
        // Holding 100 ms past the system long-press timeout makes the press count as long; the
        // result is null if no pin was dropped.
        touch(tab, tab.mapView.width * fx, tab.mapView.height * fy, ViewConfiguration.getLongPressTimeout() + 100L)
        return field(tab.fragment, "mStartDropPin")
    }

    /** Taps the pin's icon (it stands above its point) and returns the popup it opens. */
    private fun openPin(tab: MapTab, pin: Marker): View {
        val p = tab.map.projection.toScreenLocation(pin.position)
        // A 10 ms hold is a tap; 5 px above the point lands on the icon rather than under it.
        touch(tab, p.x.toFloat(), p.y - 5f, 10)
        // single() also checks that exactly one pin popup is open.
        return tab.activity.supportFragmentManager.fragments.filterIsInstance<PinInfoFragment>().single().view!!
    }

    /**
     * getDeclaredField looks only at the owner's own class, not its superclasses, and throws if
     * the name is absent.
     */
    private fun <T> field(owner: Any, name: String): T? {
        val f = owner.javaClass.getDeclaredField(name)
        f.isAccessible = true
        @Suppress("UNCHECKED_CAST")
        return f.get(owner) as T?
    }

    /**
     * The map instance in this test environment keeps its drawn lines in a field named polylines,
     * read here to count them.
     */
    private fun polylines(tab: MapTab): List<Polyline> = field<List<Polyline>>(tab.map, "polylines")!!

    @Test
    fun routeFromDroppedPinToAnotherDrawsOneLineBetweenThem() {
        val tab = openMapTab()
        val goal = dropPin(tab, 0.3f, 0.5f)!!
        openPin(tab, goal).findViewById<View>(R.id.map_pin_route_layout).performClick()
        idle()
        val dialog = tab.activity.supportFragmentManager.fragments.filterIsInstance<RouteSearchFragment>().single().view!!
        // no location bookmark yet: the favorite start is greyed and does nothing
        assertFalse(dialog.findViewById<View>(R.id.favorite_layout).hasOnClickListeners())
        // The start point will come from a second dropped pin.
        dialog.findViewById<View>(R.id.droppin_layout).performClick()
        idle()
        touch(tab, tab.mapView.width * 0.7f, tab.mapView.height * 0.6f, ViewConfiguration.getLongPressTimeout() + 100L)
        // The second pin is stored in mGoalDropPin, and the test uses its position as the route's
        // start; the first pin is the goal.
        val start = field<Marker>(tab.fragment, "mGoalDropPin")!!.position
        // The line is drawn once the directions reply arrives, so the test polls instead of
        // reading it at once.
        waitUntil { polylines(tab).isNotEmpty() }

        var expected: Direction? = null
        // The same request is made directly so that the distance and duration texts the screen
        // should show are known.
        GoogleDirection.withServerKey("").from(start).to(goal.position).transportMode(MapFragment.MODE_WALKING)
            .execute(object : DirectionCallback {
                override fun onDirectionSuccess(direction: Direction, rawBody: String) { expected = direction }
                override fun onDirectionFailure(t: Throwable) {}
            })
        waitUntil { expected != null }
        // Walking gives one line running from start to goal, whose pattern includes dots.
        val walk = polylines(tab).single()
        assertEquals(start, walk.points.first())
        assertEquals(goal.position, walk.points.last())
        assertTrue(walk.pattern!!.any { it is Dot })
        val view = tab.fragment.view!!
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.routing_info_layout).visibility)
        val leg = expected!!.routeList.first().legList.first()
        // The distance is shown in parentheses with a leading space, e.g. " (1.2 km)".
        assertEquals(" (${leg.distance.text})", view.findViewById<TextView>(R.id.map_route_km).text.toString())
        assertEquals(leg.duration.text, view.findViewById<TextView>(R.id.map_route_minute).text.toString())

        // driving redraws the same ends as one solid line; the close image ends the route
        view.findViewById<View>(R.id.map_drive_layout).performClick()
        // The pattern is null once the driving line has replaced the walking one.
        waitUntil { polylines(tab).single().pattern == null }
        assertEquals(start, polylines(tab).single().points.first())
        view.findViewById<View>(R.id.map_route_close_img).performClick()
        idle()
        assertTrue(polylines(tab).isEmpty())
        // INVISIBLE rather than GONE: the info panel keeps its space.
        assertEquals(View.INVISIBLE, view.findViewById<View>(R.id.routing_info_layout).visibility)
    }

    /**
     * idle() first, so a list refreshed by the previous action is shown before it is read.
     */
    private fun recycler(activity: BookmarkActivity): RecyclerView {
        idle()
        return activity.supportFragmentManager.fragments.filterIsInstance<ListBookmarkFragment>().single().view as RecyclerView
    }

    private fun rows(activity: BookmarkActivity) = recycler(activity).let { list ->
        (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tvName).text.toString() }
    }

    /**
     * The name view of the first row, used for both plain and long clicks.
     */
    private fun row(activity: BookmarkActivity): View = recycler(activity).getChildAt(0).findViewById(R.id.tvName)

    private fun save(activity: BookmarkActivity) {
        activity.findViewById<View>(R.id.buttonRight).performClick()
        idle()
    }

    /**
     * A long click on the first row opens the confirm dialog; choice is the view id of the option
     * to press, such as tvEdit or tvDelete.
     */
    private fun confirm(activity: BookmarkActivity, choice: Int) {
        row(activity).performLongClick()
        idle()
        val dialog = activity.supportFragmentManager.fragments.filterIsInstance<ConfirmBookmarkFragment>().single()
        dialog.view!!.findViewById<View>(choice).performClick()
        idle()
    }

    /** Robolectric's Geocoder answers only for an instance the test holds; this one names any point by its coordinates. */
    @Implements(Geocoder::class)
    class PointGeocoder {
        @Implementation
        protected fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> =
            listOf(Address(Locale.US).apply { setAddressLine(0, addressOf(latitude, longitude)) })

        companion object {
            // Locale.US keeps a decimal point; e.g. 35.681234, 139.767123 gives "Pin 35.68123,
            // 139.76712".
            fun addressOf(latitude: Double, longitude: Double) = String.format(Locale.US, "Pin %.5f, %.5f", latitude, longitude)
        }
    }

    @Test
    @Config(shadows = [PointGeocoder::class])
    fun droppedPinSavedAsBookmarkIsListedRenamedAndDeleted() {
        val tab = openMapTab()
        val pin = dropPin(tab, 0.4f, 0.4f)!!
        // The name is worked out from the pin's own position, so it matches whatever point the
        // long press hit.
        val name = PointGeocoder.addressOf(pin.position.latitude, pin.position.longitude)
        openPin(tab, pin).findViewById<View>(R.id.add_pin_text).performClick()
        idle()
        // The activity is built from the exact intent the map tab started.
        val edit = Robolectric.buildActivity(BookmarkActivity::class.java, shadowOf(tab.activity).nextStartedActivity).setup().get()
        // The name field is filled only after the geocoder answers, so the test waits for it.
        waitUntil { edit.findViewById<EditText>(R.id.editName).text.isNotEmpty() }
        assertEquals(name, edit.findViewById<EditText>(R.id.editName).text.toString())
        save(edit)
        assertTrue(edit.isFinishing)
        val saved = BookmarkLocationModel.all.single()
        assertEquals(name, saved.name)
        // Saved latitude and longitude are checked for exact equality with the pin, with no
        // rounding.
        assertEquals(pin.position, LatLng(saved.lat, saved.lon))

        tab.fragment.view!!.findViewById<View>(R.id.favorite_image).performClick()
        // The list is opened for a result, tagged with GetBookmarkRequestCode.
        val request = shadowOf(tab.activity).nextStartedActivityForResult
        assertEquals(MapFragment.GetBookmarkRequestCode, request.requestCode)
        val list = Robolectric.buildActivity(BookmarkActivity::class.java, request.intent).setup().get()
        assertEquals(listOf(saved.name), rows(list))

        confirm(list, R.id.tvEdit)
        list.findViewById<EditText>(R.id.editName).setText("Hotel")
        save(list)
        assertEquals(listOf("Hotel"), rows(list))
        // Same id after the rename: the bookmark is changed in place, not saved again under a new
        // row.
        assertEquals(listOf(saved.id to "Hotel"), BookmarkLocationModel.all.map { it.id to it.name })

        confirm(list, R.id.tvDelete)
        assertTrue(rows(list).isEmpty())
        assertTrue(BookmarkLocationModel.all.isEmpty())
    }

    @Test
    fun bookmarkChosenFromListPutsPinThere() {
        // Stored before the map opens, so the list already has this one row.
        BookmarkLocationModel(0, 35.6812, 139.7671, "Tokyo Station").create()
        val tab = openMapTab()
        tab.fragment.view!!.findViewById<View>(R.id.favorite_image).performClick()
        val request = shadowOf(tab.activity).nextStartedActivityForResult
        val list = Robolectric.buildActivity(BookmarkActivity::class.java, request.intent).setup().get()
        row(list).performClick()
        assertTrue(list.isFinishing)
        // The result is handed back to the map activity by hand, as the test's own request
        // instance.
        shadowOf(tab.activity).receiveResult(request.intent, shadowOf(list).resultCode, shadowOf(list).resultIntent)
        idle()
        val pin = field<Marker>(tab.fragment, "mStartDropPin")!!
        assertEquals(LatLng(35.6812, 139.7671), pin.position)
        assertEquals(LatLng(35.6812, 139.7671), tab.map.cameraPosition.target)
        // Choosing a bookmark places the start pin and centres the camera there but draws no
        // route.
        assertNull(field<Polyline>(tab.fragment, "mPolyline"))
    }

    /** A geocoder that cannot reach its service, as offline; it notes whether it was asked on the main thread. */
    @Implements(Geocoder::class)
    class OfflineGeocoder {
        @Implementation
        protected fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> {
            // Recorded before the throw, so the test learns where the lookup ran even though it
            // fails.
            askedOnMain = Looper.myLooper() == Looper.getMainLooper()
            throw IOException("grpc failed")
        }

        /**
         * Shared by every instance; null means the geocoder has not been asked yet.
         */
        companion object { var askedOnMain: Boolean? = null }
    }

    @Test
    @Config(shadows = [OfflineGeocoder::class])
    fun newBookmarkFormOpensOfflineAndSavesATypedName() {
        // A new-bookmark form opened straight from an intent, with the point and the edit screen
        // name as extras.
        val intent = Intent(RuntimeEnvironment.getApplication(), BookmarkActivity::class.java)
            .putExtra("SCREEN_NAME", BookmarkActivity.SCREEN_EDIT).putExtra("lat", 35.68).putExtra("lon", 139.77)
        val edit = Robolectric.buildActivity(BookmarkActivity::class.java, intent).setup().get()
        waitUntil { OfflineGeocoder.askedOnMain != null }
        // The lookup ran off the main thread, and its IOException still left the form open and
        // usable.
        assertEquals(false, OfflineGeocoder.askedOnMain)
        edit.findViewById<EditText>(R.id.editName).setText("Hotel")
        save(edit)
        assertEquals(listOf("Hotel"), BookmarkLocationModel.all.map { it.name })
    }
}
