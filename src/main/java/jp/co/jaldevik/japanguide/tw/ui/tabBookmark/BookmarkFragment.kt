/*
 * Shows the user's bookmarked stores as a list and drives the navigation drawer that belongs to
 * the hosting activity. onViewCreated installs the fragment's toolbar as the action bar, adds a
 * drawer toggle that slides the main content along with the drawer, wires each drawer entry to a
 * tab switch or a new screen, and asks for location permission. onResume reads the saved bookmark
 * ids from Realm again every time the fragment becomes visible, matches them against the valid
 * stores, and either fills the RecyclerView or shows the empty state. The toggle added in
 * onViewCreated is removed again in onDestroyView.
 */
package jp.co.jaldevik.japanguide.tw.ui.tabBookmark

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.support.design.widget.NavigationView
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import io.realm.Realm

import jp.co.jaldevik.japanguide.tw.BaseActivity
import jp.co.jaldevik.japanguide.tw.BaseFragment
import jp.co.jaldevik.japanguide.tw.Constant
import jp.co.jaldevik.japanguide.tw.R
import jp.co.jaldevik.japanguide.tw.adapter.BookmarkListAdapter
import jp.co.jaldevik.japanguide.tw.model.local.BookmarkStoreIdModel
import jp.co.jaldevik.japanguide.tw.model.local.StoreShortageLocal
import jp.co.jaldevik.japanguide.tw.model.local.StoreShotageModel
import jp.co.jaldevik.japanguide.tw.ui.about.AboutActivity
import jp.co.jaldevik.japanguide.tw.ui.main.MainActivity
import jp.co.jaldevik.japanguide.tw.ui.tabMap.MapFragment
import jp.co.jaldevik.japanguide.tw.ui.top.TopActivity
import jp.co.jaldevik.japanguide.tw.ui.tracking.FirebaseAnalyticsHelper
import jp.co.jaldevik.japanguide.tw.ui.tutorial.TutorialActivity
import jp.co.jaldevik.japanguide.tw.ui.webview.WebviewActivity
import jp.co.jaldevik.japanguide.tw.utility.Utility
import jp.co.jaldevik.japanguide.tw.utility.checkLocationPermissions

import org.jetbrains.anko.alert

class BookmarkFragment: BaseFragment(), BookmarkContract.View, NavigationView.OnNavigationItemSelectedListener {

    /**
     * Whatever item is selected, the drawer is closed and true is returned, so the selection
     * counts as handled.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {

        }
        drawer_layout.closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * Set only through setPresenter; as a lateinit it throws if read before that call.
     */
    private lateinit var mPresenter: BookmarkContract.Presenter

    companion object {
        fun newInstance() =
            BookmarkFragment()
    }

    /**
     * The drawer lives in the activity, not in this fragment's layout, and is assigned in
     * onViewCreated, so onDestroyView and onNavigationItemSelected depend on that call having run
     * first.
     */
    lateinit var drawer_layout: DrawerLayout
    // The toggle this view added to the activity's drawer, removed again with the view.
    private var mDrawerToggle: ActionBarDrawerToggle? = null

    override fun setPresenter(presenter: BookmarkContract.Presenter) {
        mPresenter = presenter
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_bookmark_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as AppCompatActivity).setSupportActionBar(
            this.view!!.findViewById<Toolbar>(
                R.id.toolbar
            )
        )
        // The cast to MainActivity throws ClassCastException if the fragment is hosted by any
        // other activity.
        drawer_layout = (activity as MainActivity).findViewById(R.id.drawer_layout)
        // A transparent scrim keeps the content visible without darkening while it is slid aside.
        drawer_layout.setScrimColor(Color.TRANSPARENT)
        val toggle = object : ActionBarDrawerToggle(
            activity, drawer_layout, this.view!!.findViewById<Toolbar>(
                R.id.toolbar
            ), R.string.navigation_drawer_open, R.string.navigation_drawer_close
        ) {
            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
                super.onDrawerSlide(drawerView, slideOffset)
                // The content follows the drawer edge, for example a drawer 800 px wide at
                // slideOffset 0.5 gives a 400 px shift to the right.
                val moveFactor = drawerView.width * slideOffset
                // Slide events can still arrive after the fragment is detached, when activity is
                // null.
                if (activity == null) return
                if (activity is MainActivity) {
                    val layout =
                        (activity as MainActivity).findViewById<LinearLayout>(R.id.frame_root_content)
                    layout.translationX = moveFactor
                }
            }
        }
        drawer_layout.addDrawerListener(toggle)
        mDrawerToggle = toggle
        // Brings the toolbar's drawer icon into line with the drawer's current open or closed
        // state.
        toggle.syncState()

        val navigationView = (activity as MainActivity).findViewById<NavigationView>(R.id.nav_view)
        (navigationView.findViewById(R.id.nav_tab_top) as TextView).setOnClickListener {
            (activity as MainActivity).activeTab(MainActivity.TAB.TOP.value)
            drawer_layout.closeDrawer(GravityCompat.START)
        }
        (navigationView.findViewById(R.id.nav_notice) as TextView).setOnClickListener {
            val intent = Intent(activity, WebviewActivity::class.java)
            intent.putExtra(
                Constant.KEY_SCREEN_NAME,
                getString(R.string.menu_notice)
            )
            // The saved language code becomes the last path segment, so the notice page matches
            // the app language.
            intent.putExtra(
                Constant.KEY_URL,
                "https://web.travel.example/application/webview/information/${Utility.getSavedLanguageCode(
                    context!!
                )}"
            )
            // The page opens only after the user confirms in a dialog, and the analytics event is
            // logged only on that positive answer.
            activity?.let {
                it.alert(
                    message = getString(R.string.alert_open_weblink_content),
                    title = getString(R.string.alert_open_weblink)
                ) {
                    positiveButton(getString(R.string.text_yes)) {
                        startActivity(intent)
                        FirebaseAnalyticsHelper.logEvent(
                            context!!, FirebaseAnalyticsHelper.CATEGORY_PAGE, "Flash News")
                    }

                    negativeButton(getString(R.string.text_no)) {}
                }.show()
            }
        }

        (navigationView.findViewById(R.id.nav_using_guide) as TextView).setOnClickListener {
            startActivity(Intent(activity, TutorialActivity::class.java))
        }

        (navigationView.findViewById(R.id.nav_intro) as TextView).setOnClickListener {
            FirebaseAnalyticsHelper.logEvent(
                context!!, FirebaseAnalyticsHelper.CATEGORY_PAGE, "About us")
            startActivity(Intent(activity!!, AboutActivity::class.java))
        }

        (navigationView.findViewById(R.id.nav_emergency) as TextView).setOnClickListener {
            val intent = Intent(activity, WebviewActivity::class.java)
            intent.putExtra(Constant.KEY_SCREEN_NAME, getString(R.string.text_lost_or_stolen))
            // The first matching language check wins, and any language not listed falls back to
            // the English page.
            when {
                Utility.isKo() -> intent.putExtra(Constant.KEY_URL, "file:///android_asset/trouble_page/index_ko.html")
                Utility.isTl() -> intent.putExtra(Constant.KEY_URL, "file:///android_asset/trouble_page/index_tl.html")
                Utility.isZhcn() -> intent.putExtra(Constant.KEY_URL, "file:///android_asset/trouble_page/index_zhcn.html")
                Utility.isZhtw() -> intent.putExtra(Constant.KEY_URL, "file:///android_asset/trouble_page/index_zhtw.html")
                else -> intent.putExtra(Constant.KEY_URL, "file:///android_asset/trouble_page/index_en.html")
            }
            startActivity(intent)
            FirebaseAnalyticsHelper.logEvent(
                context!!, FirebaseAnalyticsHelper.CATEGORY_PAGE, "JCB Trouble Info")
        }

        (navigationView.findViewById(R.id.nav_top) as TextView).setOnClickListener {
            startActivity(Intent(activity!!, TopActivity::class.java))
            // Clears this activity and the ones below it in the task, so Back from the top screen
            // does not return here.
            activity!!.finishAffinity()
        }

        (navigationView.findViewById(R.id.menu_about) as TextView).setOnClickListener {
            startActivity(Intent(activity!!, AboutActivity::class.java))
            FirebaseAnalyticsHelper.logEvent(
                context!!, FirebaseAnalyticsHelper.CATEGORY_PAGE, "About us")
        }

        // If permission is already granted, location is fetched right away; otherwise the fetch
        // waits for onRequestPermissionsResult. From Android Q on, background location is
        // requested together with fine location.
        if (!context!!.checkLocationPermissions()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                requestPermissions(
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                    REQUEST_PERMISSION)
            } else {
                requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), REQUEST_PERMISSION)
            }
        } else {
            mLocationHelper?.getLocation()
        }
        this.view!!.findViewById<ImageView>(R.id.imv_show_map).setOnClickListener {
            val fragment = MapFragment.newInstanceFromBookmark()
            (activity as BaseActivity).replace(R.id.frame_main_content, fragment, true, "BookmarkMap")
        }
    }

    /**
     * Request code that onRequestPermissionsResult matches. It is set when the fragment is
     * constructed, before onViewCreated runs.
     */
    private val REQUEST_PERMISSION = 100

    override fun onResume() {
        super.onResume()
        val realm = Realm.getDefaultInstance()
        // copyFromRealm returns detached copies, so the ids can still be read after realm.close()
        // just below.
        val data = realm.where(BookmarkStoreIdModel::class.java).findAll().run {
            return@run realm.copyFromRealm(this)
        }.also { realm.close() }.toTypedArray()
        // With no saved ids at all, the empty-state view is shown and the map button is hidden.
        if(data.isNotEmpty()){
            // Ids in the order Realm returned them; that order decides the list order below.
            val arr = arrayListOf<String>()
            data.forEach {
                arr.add(it.storeId)
            }
            // Narrows the valid stores down to the bookmarked ones before they are grouped.
            val tmp = StoreShortageLocal.getValidStore()
            val store = arrayListOf<StoreShotageModel>().apply {
                tmp.forEach {
                    if (arr.contains(it.storeId)) {
                        add(it)
                    }
                }
            }.toTypedArray()
            val arrStore = StoreShortageLocal.getValidStore(store)
            // Keep the bookmark order, newest first
            val returnArr = arrayListOf<List<StoreShotageModel>>().apply {
                for (i in arr.indices){
                    for(j in arrStore.indices) {
                        // The first element of each group supplies the id to match, so every group
                        // must be non-empty. For example, ids [A, B, C] with groups only for A and
                        // C build [A, C], which the reversal turns into [C, A]. Ids with no valid
                        // store add nothing.
                        if (arr[i] == arrStore[j][0].storeId) {
                            add(arrStore[j])
                        }
                    }
                }
            }.toTypedArray().reversedArray()
            // This checks the grouped stores, not the raw ids, so bookmarks that all point to
            // stores that are no longer valid also lead to the empty state and a hidden map
            // button.
            if (arrStore.isNotEmpty()) {
                val adapter = BookmarkListAdapter(
                    returnArr,
                    activity
                )
                view!!.findViewById<RecyclerView>(R.id.rv_list_bookmark).layoutManager =
                    LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
                view!!.findViewById<RecyclerView>(R.id.rv_list_bookmark).adapter =
                    adapter
                view!!.findViewById<LinearLayout>(R.id.bg_no_bookmark).visibility =
                    View.GONE
                view!!.findViewById<Toolbar>(R.id.toolbar).findViewById<ImageView>(R.id.imv_show_map).visibility = View.VISIBLE
            } else {
                view!!.findViewById<LinearLayout>(R.id.bg_no_bookmark).visibility =
                    View.VISIBLE
                view!!.findViewById<Toolbar>(R.id.toolbar).findViewById<ImageView>(R.id.imv_show_map).visibility = View.GONE
            }
        } else {
            view!!.findViewById<LinearLayout>(R.id.bg_no_bookmark).visibility = View.VISIBLE
            view!!.findViewById<Toolbar>(R.id.toolbar).findViewById<ImageView>(R.id.imv_show_map).visibility = View.GONE
        }
        // Highlights the favorite tab each time this fragment resumes, including when it comes
        // back from the map screen.
        if(activity is MainActivity) {
            (activity as MainActivity).activeTabLayout(MainActivity.TAB.FAVORITE.value)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Removes the listener from the activity's drawer, which outlives this view. Otherwise a
        // toggle holding the destroyed toolbar would still receive slide events.
        mDrawerToggle?.let { drawer_layout.removeDrawerListener(it) }
    }

    interface OnBookmarkFragmentInteractionListener {
        fun onBookmarkFragmentInteraction()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if(requestCode == REQUEST_PERMISSION) {
            // Only the first result is checked, which is fine location in both request forms, so
            // location is fetched even if background location is denied.
            if (grantResults.isNotEmpty() &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mLocationHelper?.getLocation()
            }
        }
    }
}
