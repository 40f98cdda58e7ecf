/*
 * Builds the city top screen: a vertical list of store categories, the side drawer's menu
 * handlers, and the pop-ups raised when the view is created. On view creation it creates a
 * TopPresenter, attaches the toolbar to the activity's DrawerLayout, makes the main content slide
 * with the drawer, and then fills the adapter. A background task saves valid stores behind a
 * loading dialog unless isSaveStore is already true. A second background task reads current type D
 * stores from Realm to decide whether to show the campaign dialog. When that dialog is not shown,
 * control passes to autoCheckUpdate, which may ask to fetch position updates and reports through
 * checkNoNewUpdate; shared preferences hold the timestamps and counters that gate the campaign,
 * update and rating pop-ups.
 */
package jp.co.jaldevik.japanguide.tw.ui.tabTop

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.design.widget.NavigationView
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import com.hannesdorfmann.debugoverlay.DebugOverlay

import io.realm.Realm

import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit

import jp.co.jaldevik.japanguide.tw.BaseFragment
import jp.co.jaldevik.japanguide.tw.Constant
import jp.co.jaldevik.japanguide.tw.R
import jp.co.jaldevik.japanguide.tw.adapter.TopDataAdapter
import jp.co.jaldevik.japanguide.tw.model.local.StoreLocal
import jp.co.jaldevik.japanguide.tw.model.local.StoreModel
import jp.co.jaldevik.japanguide.tw.model.local.StoreTypeModel
import jp.co.jaldevik.japanguide.tw.model.remote.updateData.PositionApi
import jp.co.jaldevik.japanguide.tw.model.remote.updateData.PositionRequest
import jp.co.jaldevik.japanguide.tw.model.remote.updateData.PositionResponse
import jp.co.jaldevik.japanguide.tw.ui.about.AboutActivity
import jp.co.jaldevik.japanguide.tw.ui.main.MainActivity
import jp.co.jaldevik.japanguide.tw.ui.top.TopActivity
import jp.co.jaldevik.japanguide.tw.ui.tracking.FirebaseAnalyticsHelper
import jp.co.jaldevik.japanguide.tw.ui.tutorial.TutorialActivity
import jp.co.jaldevik.japanguide.tw.ui.webview.WebviewActivity
import jp.co.jaldevik.japanguide.tw.utility.DGSharedPreferences
import jp.co.jaldevik.japanguide.tw.utility.DialogCampain
import jp.co.jaldevik.japanguide.tw.utility.Utility

import org.jetbrains.anko.alert
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TopFragment : BaseFragment(), TopContract.View,
        NavigationView.OnNavigationItemSelectedListener,
        TopDataAdapter.headerClick {
    /**
     * Called from onViewCreated with a new TopPresenter each time the view is created, so the
     * presenter always belongs to the current view rather than a previous one.
     */
    override fun setPresenter(presenter: TopContract.Presenter) {
        this.mPresenter = presenter
    }

    /**
     * The DrawerLayout belongs to the hosting MainActivity, not to this fragment's layout. It is
     * looked up in onViewCreated, which must run before onNavigationItemSelected or onDestroyView
     * use it.
     */
    lateinit var drawer_layout: DrawerLayout

    private var mPresenter: TopContract.Presenter? = null
    /**
     * Cleared in onCreate and set to true by the background store save. checkUpdateData sets it to
     * the inverse of the presenter's answer. While it is false, each onViewCreated runs
     * setValidStore again behind the loading dialog.
     */
    private var isSaveStore = false
    /**
     * Assigned only when isSaveStore is false. If the store save has already run, this is never
     * initialised for the current view.
     */
    lateinit var dgProgress: Dialog
    /**
     * The drawer toggle this view added to the activity's drawer; onDestroyView takes it off.
     */
    private var mToggle: ActionBarDrawerToggle? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        isSaveStore = false
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_top_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The presenter must exist before the background task below calls setValidStore. Otherwise
        // mPresenter stays null and the save is skipped silently.
        setPresenter(TopPresenter(activity!!, this))
        this.let {
            //현재 액티비티에 틀바 대신 툴바를 달라.
            (activity as AppCompatActivity).setSupportActionBar(this.view!!.findViewById(R.id.toolbar))
            //액션바가 없으면 null 을 반환한다.
            (activity as AppCompatActivity).supportActionBar?.setDisplayShowTitleEnabled(false)
        }
        FirebaseAnalyticsHelper.logEvent(context!!,
                FirebaseAnalyticsHelper.CATEGORY_PAGE,
                "city top")
        drawer_layout = (activity as MainActivity).findViewById(R.id.drawer_layout)
        // A transparent scrim leaves the content undimmed, so the sideways shift in onDrawerSlide
        // is the only visual cue that the drawer is open.
        drawer_layout.setScrimColor(Color.TRANSPARENT)
        val mToolbar = this.view!!.findViewById<Toolbar>(R.id.toolbar)
        val toggle = object : ActionBarDrawerToggle(activity, drawer_layout, mToolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
                super.onDrawerSlide(drawerView, slideOffset)
                // The content moves by the visible width of the drawer. For example, an 800 px
                // drawer at slideOffset 0.5 pushes frame_root_content 400 px to the right, and at
                // 0 it returns to 0.
                val moveFactor = drawerView.width * slideOffset
                if (activity != null && activity is MainActivity) {
                    (activity as MainActivity).findViewById<LinearLayout>(R.id.frame_root_content).translationX = moveFactor
                }
            }
        }
        // The toggle is kept in mToggle so that onDestroyView can detach it. Without that, every
        // recreated view would add another listener to the activity's drawer.
        drawer_layout.addDrawerListener(toggle)
        mToggle = toggle
        // syncState matches the toolbar's drawer indicator to whether the drawer is currently open
        // or closed.
        toggle.syncState()
        val nav_view = (activity as MainActivity).findViewById<NavigationView>(R.id.nav_view)
        // These handlers sit on the activity's NavigationView. Each setOnClickListener replaces
        // the listener from any earlier view of this fragment, so creating the view again does not
        // stack them.
        nav_view.findViewById<TextView>(R.id.nav_tab_top).setOnClickListener {
            drawer_layout.closeDrawer(GravityCompat.START)
        }
        nav_view.findViewById<TextView>(R.id.nav_notice).setOnClickListener {
            val webview = Intent(activity, WebviewActivity::class.java)
            webview.putExtra(Constant.KEY_SCREEN_NAME, getString(R.string.menu_notice))
            webview.putExtra(Constant.KEY_URL, "https://portal.sample-host.example/notice/" + Utility.getSavedLanguageCode(context!!))
            // The notice page opens in WebviewActivity only after the user confirms the web-link
            // alert, and the analytics event is logged only on the Yes path.
            activity?.let { mActivity ->
                mActivity.alert(getString(R.string.alert_open_weblink_content), getString(R.string.alert_open_weblink)) {
                    positiveButton(getString(R.string.text_yes)) {
                        startActivity(webview)
                        FirebaseAnalyticsHelper.logEvent(this@TopFragment.context!!,
                                FirebaseAnalyticsHelper.CATEGORY_PAGE,
                                "Flash News")
                    }
                    negativeButton(getString(R.string.text_no)) {

                    }
                }.show()

            }
        }
        nav_view.findViewById<TextView>(R.id.nav_using_guide).setOnClickListener {
             startActivity(Intent(activity, TutorialActivity::class.java))
        }
        nav_view.findViewById<TextView>(R.id.nav_intro).setOnClickListener {
            FirebaseAnalyticsHelper.logEvent(context!!,
                    FirebaseAnalyticsHelper.CATEGORY_PAGE,
                    "About us")
            startActivity(Intent(activity!!, AboutActivity::class.java))
        }
        nav_view.findViewById<TextView>(R.id.nav_emergency).setOnClickListener {
            val razingInfo = Intent(activity, WebviewActivity::class.java)
            razingInfo.putExtra(Constant.KEY_SCREEN_NAME, getString(R.string.text_lost_or_stolen))
            // Picks the bundled trouble page for the current language. Korean, Tagalog, simplified
            // and traditional Chinese each have their own page, and any other language falls back
            // to the English page.
            if (Utility.isKo()) {
                razingInfo.putExtra(Constant.KEY_URL, "file:///android_asset/trouble_page/index_ko.html")
            } else if (Utility.isTl()) {
                razingInfo.putExtra(Constant.KEY_URL, "file:///android_asset/trouble_page/index_tl.html")
            } else if (Utility.isZhcn()) {
                razingInfo.putExtra(Constant.KEY_URL, "file:///android_asset/trouble_page/index_zhcn.html")
            } else if (Utility.isZhtw()) {
                razingInfo.putExtra(Constant.KEY_URL, "file:///android_asset/trouble_page/index_zhtw.html")
            } else {
                razingInfo.putExtra(Constant.KEY_URL, "file:///android_asset/trouble_page/index_en.html")
            }
            startActivity(razingInfo)
            FirebaseAnalyticsHelper.logEvent(context!!,
                    FirebaseAnalyticsHelper.CATEGORY_PAGE,
                    "JCB Trouble Info")
        }
        nav_view.findViewById<TextView>(R.id.nav_top).setOnClickListener {
            startActivity(Intent(activity!!, TopActivity::class.java))
            // Starts TopActivity and then finishes this activity along with the activities below
            // it in the same task that share its affinity.
            activity!!.finishAffinity()
        }
        val dataList = ArrayList<StoreTypeModel>()
        // The first entry is left with no fields set, unlike the category entries that follow it.
        dataList.add(StoreTypeModel())
        var item = StoreTypeModel()
        item.code = "D"
        item.name = (getString(R.string.text_top_type_d))
        item.mBackground = R.drawable.bg_type_d
        dataList.add(item)
        item = StoreTypeModel()
        item.code = "C"
        item.name = (getString(R.string.text_top_type_c))
        item.mBackground = R.drawable.bg_type_c
        dataList.add(item)
        item = StoreTypeModel()
        item.code = "Map"
        item.name = (getString(R.string.text_top_show_map))
        item.mBackground = R.drawable.bg_type_map
        dataList.add(item)
        item = StoreTypeModel()
        // The airport entry sets areaCode and cityCode instead of a code, unlike the other
        // category entries.
        item.areaCode = 9
        item.cityCode = "48"
        item.name = getString(R.string.text_top_type_airport)
        item.mBackground = R.drawable.bg_type_airport
        dataList.add(item)
        item = StoreTypeModel()
        item.code = "P"
        item.name = getString(R.string.text_top_type_p)
        item.mBackground =R.drawable.kyoto_naikan
        dataList.add(item)
        item = StoreTypeModel()
        item.code = "N"
        item.name = getString(R.string.text_top_type_n)
        item.mBackground =R.drawable.bg_type_n
        dataList.add(item)
        val mAdapter = TopDataAdapter(dataList, activity, this)
        this.view!!.findViewById<RecyclerView>(R.id.rv_list_store_type).layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        this.view!!.findViewById<RecyclerView>(R.id.rv_list_store_type).adapter = mAdapter
        if (!isSaveStore) {
            // The dialog cannot be cancelled, so the screen stays blocked until setValidStore
            // returns on the background thread and uiThread dismisses it.
            dgProgress = Dialog(requireContext())
            dgProgress.setCancelable(false)
            dgProgress.setContentView(R.layout.dialog_loading)
            dgProgress.window?.setBackgroundDrawable(resources.getDrawable(android.R.color.transparent))
            dgProgress.show()
            //save valid store
            doAsync {
                mPresenter?.setValidStore()
                isSaveStore = true
                uiThread {
                    dgProgress.dismiss()
                }
            }
        }

        //check campain
        doAsync {
            // Realm instances are bound to the thread that opens them. The results are copied out
            // with copyFromRealm before close, so the list stays usable after the instance is
            // closed.
            val realm = Realm.getDefaultInstance()
            val mRmStoreList = realm.where(StoreModel::class.java)
                    .equalTo("storeType", "D")
                    .equalTo("deleteFlg", 0).equalTo("storeHiddenFlg", 0)
                    .findAll()
            val array = realm.copyFromRealm(mRmStoreList)
            realm.close()
            val dataTemp: Array<StoreModel> = array.toTypedArray()
            val listFilters: Array<StoreModel> = StoreLocal.getValidStore(dataTemp)
            val dataList: MutableList<StoreModel> = ArrayList()
            // Keeps only stores whose expireDate parses to a date on or after the current date. A
            // store with a null expireDate is dropped.
            for (item in listFilters) {
                val exDateStr: String? = item.expireDate
                if (exDateStr != null) {
                    val exDateLong: Date = Constant.dateSDF.parse(exDateStr)
                    if (exDateLong.compareTo(Utility.getCurrentDate()) >= 0) {
                        dataList.add(item)
                    }
                }
            }

            val mCampainList = sortByType(dataList)
            uiThread {
                if (mCampainList!!.isNotEmpty()) {

                    // The dialog receives at most the first 40 campaigns of the sorted list;
                    // shorter lists are passed unchanged.
                    val campainList = if (mCampainList.size > 40) {
                        mCampainList.toList().take(40)
                    } else {
                        mCampainList.toList()
                    }
                    val lastTimeShow = DGSharedPreferences.getPreferences(DGSharedPreferences.LAST_SHOW_CAMPAIN, 0L)
                    //If user check close not show this compain today, will not show until tomorrow.

                    val notShowCampain = DGSharedPreferences.getPreferences(DGSharedPreferences.NOT_SHOW_CAMPAIN_TODAY, false)
                    val campain = DialogCampain(activity!!, context, campainList, this@TopFragment)
                    campain.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    // When the user chose not to see campaigns today, the dialog returns only once
                    // the last show time is no longer today, and that choice is then cleared. On
                    // the same day, control goes to the update check instead.
                    if (notShowCampain) {
                        if (!DateUtils.isToday(lastTimeShow)) {
                            campain.show()
                            DGSharedPreferences.setPreferences(DGSharedPreferences.NOT_SHOW_CAMPAIN_TODAY, false)
                         } else {
                            autoCheckUpdate()
                        }
                    } else {

                        // Otherwise the dialog shows whenever the current hour falls in a
                        // different six-hour block from the last show time. The zero check is
                        // reached only when the blocks match.
                        if (!isSameQuarterDay(System.currentTimeMillis(), lastTimeShow)) {
                            campain.show()
                        } else if (lastTimeShow == 0L) {
                            //If this is first time open app, will show ad compain
                            campain.show()
                         } else {
                            autoCheckUpdate()
                        }
                    }
                } else {
                    // With no current campaigns, the update check runs directly. Campaign and
                    // update prompts are never raised together from this task.
                    autoCheckUpdate()
                }

            }
        }


//         check and show review dialog
        val doNotShowRating = DGSharedPreferences.getPreferences(DGSharedPreferences.DO_NOT_SHOW_RATING,false)
        // This counter grows by one on every onViewCreated of this screen. It is saved before the
        // check below, so the count survives even when no dialog is shown.
        var countClick = DGSharedPreferences.getPreferences(DGSharedPreferences.TAB_TOP_CLICK_COUNT,0)
        countClick += 1
        DGSharedPreferences.setPreferences(DGSharedPreferences.TAB_TOP_CLICK_COUNT,countClick)

        // For example, the count reaches 11 on the eleventh view creation since the last reset.
        // The dialog then shows and the count goes back to 0. Choosing not to show it sets
        // DO_NOT_SHOW_RATING, which stops it for good.
        if (!doNotShowRating && countClick > 10) {
            DGSharedPreferences.setPreferences(DGSharedPreferences.TAB_TOP_CLICK_COUNT,0)
            val dialog = Dialog(requireContext())
            dialog.window?.requestFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.dialog_rating)
            dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            dialog.window?.setBackgroundDrawable(resources.getDrawable(android.R.color.transparent))
            dialog.findViewById<Button>(R.id.dialog_review).setOnClickListener {
                dialog.dismiss()
                openGooglePlay()
            }
            dialog.findViewById<Button>(R.id.dialog_next_time).setOnClickListener {
                dialog.dismiss()
            }
            dialog.findViewById<Button>(R.id.dialog_not_show).setOnClickListener {
                DGSharedPreferences.setPreferences(DGSharedPreferences.DO_NOT_SHOW_RATING,true)
                dialog.dismiss()
            }
            dialog.show()
        }
    }

    /**
     * Handles clicks on menu items, which is separate from the TextView click handlers set in
     * onViewCreated. nav_top finishes the activity, and nav_intro and nav_emergency do nothing
     * here. Every item closes the drawer and returns true.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Handle navigation view item clicks here.
        when (item.itemId) {
            R.id.nav_top -> {
                activity!!.finish()
            }
            R.id.nav_notice -> {
                val webview = Intent(activity, WebviewActivity::class.java)
                webview.putExtra(Constant.KEY_SCREEN_NAME, getString(R.string.menu_notice))
                webview.putExtra(Constant.KEY_URL, "https://portal.sample-host.example/notice/" + Utility.getSavedLanguageCode(context!!))
                startActivity(webview)
            }
            R.id.nav_intro -> {
            }
            R.id.nav_emergency -> {
            }
        }

        drawer_layout.closeDrawer(GravityCompat.START)
        return true
    }

    override fun onDestroyView() {
        // Detaches the toggle added in onViewCreated, because the drawer outlives this view.
        mToggle?.let { drawer_layout.removeDrawerListener(it) }
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // Marks the top tab as active in the MainActivity tab bar each time this fragment resumes.
        if (activity is MainActivity){
            (activity as MainActivity).activeTabLayout(MainActivity.TAB.TOP.value)
        }
    }
    fun autoCheckUpdate() {
        // With nothing stored, the default is the current time, so the gap is about zero and no
        // prompt is shown.
        val lastShowUpdate = DGSharedPreferences.getPreferences(DGSharedPreferences.KEY_LAST_SHOW_UPDATE, System.currentTimeMillis())


        // The prompt shows only when more than 30 days have passed since the last one. For
        // example, a prompt 31 days ago qualifies and one 29 days ago does not.
        if ((System.currentTimeMillis() - lastShowUpdate) > TimeUnit.DAYS.toMillis(30)) {

            activity!!.alert(getString(R.string.dialog_charge_alert), getString(R.string.dialog_auto_update_title)) {
                isCancelable = false
                positiveButton(getString(R.string.text_yes)) {
                    FirebaseAnalyticsHelper.logEvent(context!!,
                            FirebaseAnalyticsHelper.CATEGORY_UPDATE,
                            "not latest_yes")
                    if (Utility.isNetworkAvailable(context!!)) {
                        val lang = DGSharedPreferences.getPreferences(DGSharedPreferences.KEY_LANG, "")
                        val last_update = DGSharedPreferences.getPreferences(DGSharedPreferences.KEY_LAST_UPDATE, "")

                        val positionRequest = PositionRequest()
                        // The request carries the saved language, converted by Utility, and the
                        // last update value. Both are read with an empty-string default.
                        positionRequest.lang = Utility.convertLanguageCode(lang!!)
                        positionRequest.last_update = last_update!!
                        PositionApi(positionRequest).requestAsync(object : Callback<PositionResponse> {
                            override fun onFailure(call: Call<PositionResponse>, t: Throwable) {
                                // A fragment the user has left has no context, and nothing is shown.
                                context?.alert(t.message.toString(), getString(R.string.text_error)) {
                                    positiveButton(getString(R.string.confirm)) {}
                                }?.show()
                            }
                            override fun onResponse(call: Call<PositionResponse>, response: Response<PositionResponse>) {
                                if (response.isSuccessful && context != null) {


                                    response.body()?.let {
                                        // Only result_status 1 is acted on. Any other status, a
                                        // failed response, an empty body or a fragment the user
                                        // has left shows nothing.
                                        if (it.result_status == 1) {
                                            // A non-empty positions list hands the update to the
                                            // presenter. An empty list means there is nothing new,
                                            // and the user is told so.
                                            if (it.positions!!.isNotEmpty()) {
                                                mPresenter?.autoUpdateData()
                                            } else {
                                                checkNoNewUpdate()
                                            }
                                        }
                                    }

                                }
                            }
                        })
                    } else {
                        context!!.alert(getString(R.string.no_internet_connection)) {
                            positiveButton(getString(R.string.ok)) {}
                        }.show()
                    }
                }
                negativeButton(getString(R.string.text_no)) {
                    FirebaseAnalyticsHelper.logEvent(context!!,
                            FirebaseAnalyticsHelper.CATEGORY_UPDATE,
                            "not latest_no")
                }
            }.show()
            // The time is stored as soon as the alert is shown, whatever the user answers, which
            // starts the next 30-day window.
            DGSharedPreferences.setPreferences(DGSharedPreferences.KEY_LAST_SHOW_UPDATE, System.currentTimeMillis())
        }
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment.
         *
         * @return A new instance of fragment TopFragment.
         */

        fun newInstance(): TopFragment {
            return TopFragment()
        }
    }

    interface OnTopFragmentInteractionListener {
        fun onTopFragmentInteraction()
    }

    override fun checkUpdateData() {
        // The presenter's answer is inverted. When it returns true, isSaveStore becomes false and
        // the next onViewCreated saves valid stores again.
        isSaveStore = !(mPresenter?.checkUpdateData()!!)

    }

    override fun checkUpdateSuccess() {
        // The message includes the stored last-update value formatted by Utility.getFormatDate.
        // Nothing is shown when the fragment has no context.
        DGSharedPreferences.getPreferences(DGSharedPreferences.KEY_LAST_UPDATE, "")?.let {
            context?.alert(getString(R.string.text_alert_update_done, Utility.getFormatDate(it))) {
                positiveButton(getString(R.string.confirm)) {}
            }?.show()
        }
    }
    override fun checkNoNewUpdate() {
        context?.alert(getString(R.string.text_check_update_done)) {
            positiveButton(getString(R.string.confirm)) {}
        }?.show()
    }
    /**
     * Compares only which six-hour block of the day each time falls in, using the device's default
     * time zone. Hours 0–5 are block 1, 6–11 block 2, 12–17 block 3 and 18–23 block 4.
     */
    fun isSameQuarterDay(time1:Long,time2:Long):Boolean {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = time1
        val hour1 = calendar.get(Calendar.HOUR_OF_DAY)
        calendar.timeInMillis = time2
        val hour2 = calendar.get(Calendar.HOUR_OF_DAY)
        // For example, 05:59 and 06:00 give blocks 1 and 2, so the result is false. Monday 09:00
        // and Tuesday 10:00 both give block 2, so the result is true, because the date is not
        // compared.
        val quarter1 = hour1/6 + 1
        val quarter2 = hour2/6 + 1
        return quarter1 == quarter2
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item != null) {
            when(item.itemId){
                // A tap on the toolbar's home button writes an entry to the debug overlay and then
                // falls through to the superclass handling.
                android.R.id.home -> {
                    DebugOverlay.with(context).log(FirebaseAnalyticsHelper.CATEGORY_PAGE + " - Side Menu")
                }
            }
        }
        return super.onOptionsItemSelected(item)

    }


}
