/*
 * Shows a store list that the user narrows by area, store type, category, sort order and a
 * free-text name search, and hosts the activity's navigation drawer while visible. onViewCreated
 * sets default selections, overrides them from the "CATEGORY" argument, wires the drawer and its
 * menu links, shows a blocking dialog and starts StoreListLoader on a background thread through
 * doAsync. Each popup callback stores its new choice in one of the mSelected* fields and rebuilds
 * the RecyclerView adapter from mPresenter.filterAndSort over mStoreList. When the search box has
 * text, that list is first narrowed with filterNameAndInfoResult. Those fields and mStoreList are
 * the state shared by all the callbacks, so mStoreList must be set before any filter is applied
 * with search text.
 */
package jp.co.jaldevik.japanguide.tw.ui.tabSearch

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.NavigationView
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.Glide

import java.util.ArrayList

import jp.co.jaldevik.japanguide.tw.BaseFragment
import jp.co.jaldevik.japanguide.tw.Constant
import jp.co.jaldevik.japanguide.tw.R
import jp.co.jaldevik.japanguide.tw.adapter.FilterAreaAdapter
import jp.co.jaldevik.japanguide.tw.adapter.FilterCategoryAdapter
import jp.co.jaldevik.japanguide.tw.adapter.FilterStoreTypeAdapter
import jp.co.jaldevik.japanguide.tw.adapter.FilterSubCategoryAdapter
import jp.co.jaldevik.japanguide.tw.adapter.SortAdapter
import jp.co.jaldevik.japanguide.tw.adapter.StoreListAdapter
import jp.co.jaldevik.japanguide.tw.model.local.AreaModel
import jp.co.jaldevik.japanguide.tw.model.local.CategoryModel
import jp.co.jaldevik.japanguide.tw.model.local.StoreShotageModel
import jp.co.jaldevik.japanguide.tw.model.local.StoreTypeModel
import jp.co.jaldevik.japanguide.tw.ui.about.AboutActivity
import jp.co.jaldevik.japanguide.tw.ui.dialog.PopupFilterArea
import jp.co.jaldevik.japanguide.tw.ui.dialog.PopupFilterCategory
import jp.co.jaldevik.japanguide.tw.ui.dialog.PopupFilterType
import jp.co.jaldevik.japanguide.tw.ui.dialog.PopupSort
import jp.co.jaldevik.japanguide.tw.ui.main.MainActivity
import jp.co.jaldevik.japanguide.tw.ui.top.TopActivity
import jp.co.jaldevik.japanguide.tw.ui.tracking.FirebaseAnalyticsHelper
import jp.co.jaldevik.japanguide.tw.ui.tutorial.TutorialActivity
import jp.co.jaldevik.japanguide.tw.ui.webview.WebviewActivity
import jp.co.jaldevik.japanguide.tw.utility.HidingScrollListener
import jp.co.jaldevik.japanguide.tw.utility.checkLocationPermissions
import jp.co.jaldevik.japanguide.tw.utility.Utility

import org.jetbrains.anko.doAsync

/**
 * Implements the popup click interfaces itself, so each PopupFilter* and PopupSort built below
 * receives this fragment as its listener and calls back into onAreaClick, onTypeClick,
 * onSubCateClick, onClick or onSortClick.
 */
class SearchFragment : BaseFragment(), SearchContract.View, NavigationView.OnNavigationItemSelectedListener,
    FilterCategoryAdapter.GenreLargeClick, FilterAreaAdapter.AreaClick, FilterStoreTypeAdapter.TypeClick,
    FilterSubCategoryAdapter.SubCateClick, SortAdapter.SortClick {

    /**
     * Current category filter: a CategoryModel with id "0" by default, replaced by whatever the
     * category popup returns.
     */
    var mSelectedCategory: CategoryModel? = null
    /**
     * Set in onViewCreated before any listener can read it, with areaCode "0" and cityCode "00"
     * unless the argument overrides it.
     */
    lateinit var mSelectedArea: AreaModel
    /**
     * Index of the chosen sort option, given both to PopupSort and to filterAndSort; onViewCreated
     * starts it at 3, or at 0 for argument code "N".
     */
    var mSelectedPositionSort: Int = 0
    lateinit var mSelectedType: StoreTypeModel
    /**
     * Store data in groups, where each inner list is one group and the name search tests only its
     * first element. It stays null until something assigns it, yet the filter callbacks read it
     * with !! whenever the search box has text.
     */
    var mStoreList: Array<List<StoreShotageModel>>? = null
    /**
     * Pixel distance that onHide slides the filter and sort bar upward.
     */
    var mToolbarHeight = 0
    /**
     * The StoreTypeModel passed in under "CATEGORY", kept after onViewCreated reads it.
     */
    var category: StoreTypeModel? = null
    /**
     * Set to true by the listener from initScrollListener once the last loaded row is fully
     * visible; loadMore's delayed task sets it back to false. While true, that listener ignores
     * further scrolls.
     */
    var isLoading: Boolean = false
    /**
     * Page size for loadMore: each call appends listData from index up to index + 20.
     */
    var LIMIT: Int = 20

    /**
     * Blocking dialog shown before the background load starts; with setCancelable(false), the back
     * key does not close it.
     */
    lateinit var dgProgress: Dialog

    /**
     * The four popups are built anew on each click. Because they are lateinit, a click callback
     * that dismisses one must only arrive after that popup has been shown, or the read throws.
     */
    lateinit var mFilterArea: PopupFilterArea
    lateinit var mFilterType: PopupFilterType
    lateinit var mPopupSort: PopupSort
    lateinit var mFilterCategory: PopupFilterCategory
    /**
     * Belongs to MainActivity's layout, not to this fragment's view, and is looked up in
     * onViewCreated.
     */
    lateinit var drawer_layout: DrawerLayout
    // The toggle this view added to the activity's drawer, removed again with the view.
    private var mDrawerToggle: ActionBarDrawerToggle? = null

    /**
     * Closes the drawer for any item and returns true to mark it handled. The real navigation
     * happens in the click listeners that onViewCreated sets on single menu TextViews.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        drawer_layout.closeDrawer(GravityCompat.START)
        return true
    }


    var mPresenter: SearchContract.Presenter? = null

    /**
     * Stores the presenter and starts it at once. The cast means only a SearchPresenter works
     * here; any other implementation throws ClassCastException.
     */
    override fun setPresenter(presenter: SearchContract.Presenter) {
        mPresenter = presenter
        (mPresenter as SearchPresenter).start()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_search_layout, container, false)
    }

    /**
     * Marks the search tab as active each time the fragment returns to the foreground, and only
     * when MainActivity is the host.
     */
    override fun onResume() {
        super.onResume()
        if (activity is MainActivity) (activity as MainActivity).activeTabLayout(MainActivity.TAB.SEARCH.value)
    }

    /**
     * The drawer outlives this view. Removing the toggle stops it from calling into a view that is
     * gone, and stops listeners from piling up each time the view is created again.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        mDrawerToggle?.let { drawer_layout.removeDrawerListener(it) }
    }

    /**
     * Request code that onRequestPermissionsResult matches against.
     */
    private val REQUEST_PERMISSION = 100

    /**
     * Only the first result is checked, which is fine location in both requests; 0 equals
     * PackageManager.PERMISSION_GRANTED. On a denial, or for any other request code, nothing
     * happens. mLocationHelper may be null, and then no location is fetched.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_PERMISSION) {
            if (grantResults.isNotEmpty() && grantResults[0] == 0) {
                mLocationHelper?.getLocation()
            }
        }
    }

    /**
     * The order of steps matters. The presenter is created first, then location is handled, then
     * defaults are set. The argument overrides must follow the defaults, and the load and the
     * listeners come last.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setPresenter(SearchPresenter(activity!!, this))
        // When permission is already held, location is fetched right away; otherwise it is fetched
        // in the grant callback.
        if (!context!!.checkLocationPermissions()) {
            // On Android Q and later, background location is asked for in the same request as fine
            // location.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                requestPermissions(
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION
                    ), REQUEST_PERMISSION
                )
            } else {
                requestPermissions(
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                    REQUEST_PERMISSION
                )
            }
        } else {
            mLocationHelper?.getLocation()
        }
        mToolbarHeight = Utility.getToolbarHeight(context!!)

        Glide.with(context!!).load(R.drawable.noimage).into(view.findViewById<ImageView>(R.id.img_store_blank))

        dgProgress = Dialog(context!!)
        dgProgress.setCancelable(false)
        dgProgress.setContentView(R.layout.dialog_loading)

        // Defaults: the type code is the localized text_all string, the area is "0"/"00", sort is
        // 3 and the category id is "0". The argument block below may overwrite them.
        mSelectedType = StoreTypeModel()
        var allName = context?.resources!!.getString(R.string.text_all)
        mSelectedType.code = allName

        mSelectedArea = AreaModel()
        mSelectedArea.areaCode = "0"
        mSelectedArea.cityCode = "00"


        mSelectedPositionSort = 3

        mSelectedCategory = CategoryModel()
        mSelectedCategory?.id = "0"

        // Only the "CATEGORY" key is read, and only the first matching branch runs. For example,
        // code "C" replaces mSelectedType with a fresh model whose name and code are both "C", and
        // the area, category and sort keep their defaults.
        arguments?.let {
            if (it.containsKey("CATEGORY")) {
                category = it.getSerializable("CATEGORY") as StoreTypeModel?
                if (category?.code == "D") {
                    mSelectedType = StoreTypeModel()
                    mSelectedType.name = "D"
                    mSelectedType.code = "D"
                } else if (category?.code == "C") {
                    mSelectedType = StoreTypeModel()
                    mSelectedType.name = "C"
                    mSelectedType.code = "C"
                } else if (category?.code == "P") {
                    mSelectedType = StoreTypeModel()
                    mSelectedType.name = "P"
                    mSelectedType.code = "P"
                } else if (category?.code == "N") {
                    mSelectedType = StoreTypeModel()
                    mSelectedType.name = "N"
                    mSelectedType.code = "N"
                    mSelectedPositionSort = 0
                    // Preselect category 55 together with its sub-categories
                    mSelectedCategory?.id = "55"
                    // Six sub-category models, each holding only an id. The first uses "0", the
                    // same id as the default category.
                    var sub1 = CategoryModel()
                    sub1.id = "0"
                    var sub2 = CategoryModel()
                    sub2.id = "56"
                    var sub3 = CategoryModel()
                    sub3.id = "57"
                    var sub4 = CategoryModel()
                    sub4.id = "58"
                    var sub5 = CategoryModel()
                    sub5.id = "59"
                    var sub6 = CategoryModel()
                    sub6.id = "60"
                    var subCate =  ArrayList<CategoryModel>()
                    subCate.add(sub1)
                    subCate.add(sub2)
                    subCate.add(sub3)
                    subCate.add(sub4)
                    subCate.add(sub5)
                    subCate.add(sub6)
                    mSelectedCategory?.listSubCategory = subCate
                } else if (category != null && category!!.areaCode == 9) {
                    if (category?.cityCode == "48") {
                        mSelectedArea.areaCode = "9"
                        mSelectedArea.cityCode = "48"
                    }
                }

            }
        }

        // The drawer and the navigation view are found in MainActivity's layout, so the cast
        // throws if another activity hosts this fragment.
        drawer_layout = (activity as MainActivity).findViewById<DrawerLayout>(R.id.drawer_layout)
        val navigationView = (activity as MainActivity).findViewById<NavigationView>(R.id.nav_view)
        // Switches MainActivity to the top tab, then closes the drawer.
        navigationView.findViewById<TextView>(R.id.nav_tab_top).setOnClickListener {
            (activity as MainActivity).activeTab(MainActivity.TAB.TOP.value)
            drawer_layout.closeDrawer(GravityCompat.START)
        }
        navigationView.findViewById<TextView>(R.id.nav_notice).setOnClickListener(NoticeLinkClickListener(this))
        navigationView.findViewById<TextView>(R.id.nav_using_guide).setOnClickListener {
            startActivity(
                Intent(
                    activity,
                    TutorialActivity::class.java
                )
            )
        }
        // Logs the analytics event before opening AboutActivity.
        navigationView.findViewById<TextView>(R.id.nav_intro).setOnClickListener {
            FirebaseAnalyticsHelper.logEvent(
                context!!,
                FirebaseAnalyticsHelper.CATEGORY_PAGE,
                "About us"
            )
            startActivity(Intent(activity!!, AboutActivity::class.java))
        }
        // Opens a bundled HTML page in WebviewActivity. The language checks run in the order ko,
        // tl, zhcn, zhtw and the first true one wins; English is used when none match.
        navigationView.findViewById<TextView>(R.id.nav_emergency).setOnClickListener {
            val intent = Intent(
                activity,
                WebviewActivity::class.java
            )
            intent.putExtra(
                Constant.KEY_SCREEN_NAME,
                getString(R.string.text_lost_or_stolen)
            )
            if (Utility.isKo()) {
                intent.putExtra(
                    Constant.KEY_URL,
                    "file:///android_asset/trouble_page/index_ko.html"
                )
            } else if (Utility.isTl()) {
                intent.putExtra(
                    Constant.KEY_URL,
                    "file:///android_asset/trouble_page/index_tl.html"
                )
            } else if (Utility.isZhcn()) {
                intent.putExtra(
                    Constant.KEY_URL,
                    "file:///android_asset/trouble_page/index_zhcn.html"
                )
            } else if (Utility.isZhtw()) {
                intent.putExtra(
                    Constant.KEY_URL,
                    "file:///android_asset/trouble_page/index_zhtw.html"
                )
            } else {
                intent.putExtra(
                    Constant.KEY_URL,
                    "file:///android_asset/trouble_page/index_en.html"
                )
            }
            startActivity(intent)
            // The event is logged after startActivity, so it still records the tap.
            FirebaseAnalyticsHelper.logEvent(
                context!!,
                FirebaseAnalyticsHelper.CATEGORY_PAGE,
                "JCB Trouble Info"
            )
        }
        // finishAffinity closes this activity and the ones below it in the task, so Back from
        // TopActivity does not return here.
        navigationView.findViewById<TextView>(R.id.nav_top).setOnClickListener {
            startActivity(Intent(activity!!, TopActivity::class.java))
            activity!!.finishAffinity()

        }
        // A transparent scrim leaves the content undimmed; onDrawerSlide below moves the content
        // aside instead.
        drawer_layout.setScrimColor(Color.TRANSPARENT);
        var actionbarToggle = object : ActionBarDrawerToggle(
            activity,
            drawer_layout,
            R.string.navigation_drawer_open,
            R.string.navigation_drawer_close
        ) {
            // Moves frame_root_content by drawer width × slide offset. For example, a 300 px
            // drawer at offset 0.5 shifts the content 150 px, and at offset 1 it shifts the full
            // 300 px.
            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
                super.onDrawerSlide(drawerView, slideOffset)
                var moveFactor: Float = (drawerView.getWidth() * slideOffset);
                if (activity is MainActivity)
                    (activity as MainActivity).findViewById<LinearLayout>(R.id.frame_root_content)
                        .setTranslationX(moveFactor)
            }
        }

        // Registered with the drawer and kept in mDrawerToggle so onDestroyView can remove it.
        // syncState makes the indicator match the drawer's current open state.
        drawer_layout.addDrawerListener(actionbarToggle)
        mDrawerToggle = actionbarToggle
        actionbarToggle.syncState()




        // The dialog is shown on the main thread before StoreListLoader, which receives this
        // fragment, runs on a background thread.
        dgProgress.show()
        doAsync(task = StoreListLoader(this))

        // The text is cleared before the TextWatcher is attached, so this clear does not run
        // filterAndSort on a list that may not be loaded yet.
        view.findViewById<EditText>(R.id.search_view).setText("")


        view.findViewById<EditText>(R.id.search_view).setOnEditorActionListener(SearchEditorActionListener(this))

        view.findViewById<EditText>(R.id.search_view).addTextChangedListener(object : TextWatcher {
            // Empty text restores the filtered list without the name search and hides the blank
            // placeholder unless nothing matches the filters. A non-empty text leaves the list
            // untouched here; the name search is applied only when a filter or sort changes.
            override fun afterTextChanged(s: Editable?) {
                var text = view.findViewById<EditText>(R.id.search_view).text.toString()
                if (text.isEmpty()) {
                    if (requireView().findViewById<RelativeLayout>(R.id.layout_blank_item).visibility == View.VISIBLE) {
                        requireView().findViewById<RelativeLayout>(R.id.layout_blank_item).visibility = View.GONE
                    }

                    if (requireView().findViewById<RecyclerView>(R.id.rv_list_store).visibility == View.GONE) {
                        requireView().findViewById<RecyclerView>(R.id.rv_list_store).visibility = View.VISIBLE
                    }

                    requireView().findViewById<RecyclerView>(R.id.rv_list_store).layoutManager =
                        LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false).apply {
                            isAutoMeasureEnabled = false
                        }

                    var result = mPresenter?.filterAndSort(
                        mSelectedArea, mSelectedType,
                        mSelectedCategory, mSelectedPositionSort, mStoreList
                    )
                    requireView().findViewById<RecyclerView>(R.id.rv_list_store).adapter = StoreListAdapter(result!!, activity)
                    if (result.isEmpty()) {
                        requireView().findViewById<RelativeLayout>(R.id.layout_blank_item).visibility = View.VISIBLE
                        requireView().findViewById<RecyclerView>(R.id.rv_list_store).visibility = View.GONE
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            // Length 0 with before > 0 means the last characters were just deleted. For example,
            // the clear button turns "ab" into "" with before = 2, which rebuilds the list from
            // the filters alone and hides the clear button. Any non-empty text shows the clear
            // button.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                var length = s.toString().length
                if (length == 0 && before > 0) {
                    requireView().findViewById<RecyclerView>(R.id.rv_list_store).layoutManager =
                        LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false).apply {
                            isAutoMeasureEnabled = false
                        }
                    var result = mPresenter?.filterAndSort(
                        mSelectedArea, mSelectedType,
                        mSelectedCategory, mSelectedPositionSort, mStoreList
                    )
                    // result!! throws if mPresenter is null.
                    requireView().findViewById<RecyclerView>(R.id.rv_list_store).adapter = StoreListAdapter(result!!, activity)
                    requireView().findViewById<ImageView>(R.id.btn_clear).visibility = View.GONE
                }

                if (s.toString().isNotEmpty()) {
                    requireView().findViewById<ImageView>(R.id.btn_clear).visibility = View.VISIBLE
                }
            }
        })

        // Setting empty text runs both TextWatcher callbacks, which restore the filtered list and
        // hide this button.
        view.findViewById<ImageView>(R.id.btn_clear).setOnClickListener {
            view.findViewById<EditText>(R.id.search_view).setText("")
        }

        // Each popup is built with the current selection, so it opens showing the choice already
        // made. The area and sort popups open centered with zero offsets; the type and category
        // popups use the default drop-down placement.
        view.findViewById<LinearLayout>(R.id.filter_area).setOnClickListener {
            mFilterArea = PopupFilterArea(activity!!, this, mSelectedArea)
            mFilterArea.showAsDropDown(view.findViewById(R.id.filter_area), 0, 0, Gravity.CENTER)
        }

        view.findViewById<LinearLayout>(R.id.filter_type).setOnClickListener {

            mFilterType = PopupFilterType(activity!!, this, mSelectedType)
            mFilterType.showAsDropDown(view.findViewById(R.id.filter_type))


        }

        view.findViewById<LinearLayout>(R.id.filter_category).setOnClickListener {
            mFilterCategory = PopupFilterCategory(activity!!, this, mSelectedCategory)
            mFilterCategory.showAsDropDown(view.findViewById(R.id.filter_category))
        }

        view.findViewById<LinearLayout>(R.id.sort).setOnClickListener {
            mPopupSort = PopupSort(activity!!, this, mSelectedPositionSort)
            mPopupSort.showAsDropDown(view.findViewById(R.id.sort), 0, 0, Gravity.CENTER)
        }

        // A tap on the content area outside the list hides the soft keyboard.
        view.findViewById<FrameLayout>(R.id.layout_content).setOnClickListener {
            Utility.hideInputKeyboard(activity!!)
        }

        // Slides the filter and sort bar with the list. onMoved shifts it up by the scrolled
        // distance, onShow eases it back to 0, and onHide moves it up by mToolbarHeight.
        view.findViewById<RecyclerView>(R.id.rv_list_store).addOnScrollListener(object :
            HidingScrollListener(context) {
            override fun onMoved(distance: Int) {
                view.findViewById<LinearLayout>(R.id.layout_filter_sort).translationY = (-distance).toFloat()
            }

            override fun onShow() {
                view.findViewById<LinearLayout>(R.id.layout_filter_sort).animate().translationY(0f)
                    .setInterpolator(DecelerateInterpolator(2f)).start()
            }

            override fun onHide() {
                view.findViewById<LinearLayout>(R.id.layout_filter_sort).animate().translationY(-mToolbarHeight.toFloat())
                    .setInterpolator(AccelerateInterpolator(2f)).start()
            }
        })
    }

    interface OnSearchActivityFragmentInteractionListener {
        fun onSearchActivityFragmentInteraction()
    }

    companion object {

        fun newInstance() = SearchFragment()

        /**
         * Stores the category under "CATEGORY", the key onViewCreated reads.
         */
        fun newInstance(mCategory: StoreTypeModel) = SearchFragment().apply {
            arguments = Bundle().apply {
                putSerializable("CATEGORY", mCategory)
            }
        }
    }


    /**
     * Keeps whole groups and tests only each group's first store, i[0]. Every group must hold at
     * least one store with non-null name, nameEn and storeDetail, or the !! calls throw. All three
     * are compared ignoring case, so the key may come as typed or lowercased.
     */
    fun filterNameAndInfoResult(mKey: String, mDataList: Array<List<StoreShotageModel>>): Array<List<StoreShotageModel>> {
        // For example, key "ram" with groups whose first names are "Ramen Ya" and "Sushi Bar"
        // keeps only the first group, as long as the other fields of "Sushi Bar" do not contain
        // "ram".
        val mListResult = ArrayList<List<StoreShotageModel>>()
        for (i in mDataList.iterator()) {
            val isValid = i[0].name!!.contains(mKey, true) || i[0].nameEn!!
                .contains(mKey, true) || i[0].storeDetail!!.contains(mKey, true)
            if (isValid) mListResult.add(i)
        }
        return mListResult.toTypedArray()
    }

    /**
     * Adds a new scroll listener on each call, next to any earlier ones, and only that listener
     * reads isLoading. It flips isLoading to true when the last fully visible position equals
     * listLoaded.size - 1. For example, with 20 loaded rows this happens when row 19 is fully
     * shown.
     */
    fun initScrollListener(
        page: Int,
        index: Int,
        listData: Array<StoreShotageModel>,
        listLoaded: ArrayList<StoreShotageModel?>,
        adapter: StoreListAdapter
    ) {
        requireView().findViewById<RecyclerView>(R.id.rv_list_store).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val manager = recyclerView.layoutManager as LinearLayoutManager
                if (!isLoading) {
                    if (manager.findLastCompletelyVisibleItemPosition() == listLoaded.size - 1) {
                        //bottom of list!
                        isLoading = true
                    }
                }
            }
        })
    }

    /**
     * Appends a null row and notifies the insert, then runs a task after 2000 ms on a Handler
     * bound to the calling thread's looper, so the caller's thread needs a looper. The task
     * removes that row and appends listData from index to index + LIMIT. For example, with 20
     * loaded and index 20, the row sits at 20, is removed, and rows 20 to 39 are added, for 40 in
     * total. index + LIMIT must not exceed listData.size, or copyOfRange throws.
     */
    fun loadMore(
        page: Int,
        index: Int,
        listData: Array<StoreShotageModel>,
        listLoaded: ArrayList<StoreShotageModel?>,
        adapter: StoreListAdapter
    ) {
        val handler = Handler()
        listLoaded.add(null)
        adapter.notifyItemInserted(listLoaded.size - 1)

        val r = Runnable {
            listLoaded.removeAt(listLoaded.size - 1)
            val scrollPosition: Int = listLoaded.size
            adapter.notifyItemRemoved(scrollPosition)
            var currentSize: Int = index
            val nextLimit: Int = currentSize + LIMIT
            listLoaded.addAll(listData.copyOfRange(index, nextLimit))
            adapter.notifyDataSetChanged()
            isLoading = false
        }
        handler.postDelayed(r, 2000)
    }

    /**
     * Closes the area popup and applies the new area. With empty search text, filterAndSort runs
     * on all of mStoreList. Otherwise the groups are first narrowed by the text: typing "abc" and
     * picking an area filters only the groups whose first store matches "abc". The blank
     * placeholder and the list are then toggled so that exactly one of them is visible.
     */
    override fun onAreaClick(item: AreaModel, position: Int) {
        mFilterArea.dismiss()

        mSelectedArea = item

        val result = if (requireView().findViewById<EditText>(R.id.search_view).text == null || requireView()
                .findViewById<EditText>(R.id.search_view).text.isEmpty()
        ) {
            mPresenter?.filterAndSort(
                mSelectedArea, mSelectedType,
                mSelectedCategory, mSelectedPositionSort, mStoreList
            )
        } else {
            val list = filterNameAndInfoResult(requireView().findViewById<EditText>(R.id.search_view).text.toString(), mStoreList!!)
            mPresenter?.filterAndSort(
                mSelectedArea, mSelectedType,
                mSelectedCategory, mSelectedPositionSort, list
            )
        }
        requireView().findViewById<RecyclerView>(R.id.rv_list_store).adapter = StoreListAdapter(result!!, activity)
        if (result.isEmpty()) {
            requireView().findViewById<RelativeLayout>(R.id.layout_blank_item).visibility = View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.rv_list_store).visibility = View.GONE
        } else {
            requireView().findViewById<RelativeLayout>(R.id.layout_blank_item).visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.rv_list_store).visibility = View.VISIBLE
        }
    }

    /**
     * Same flow as onAreaClick, but it replaces the store type and closes the type popup.
     */
    override fun onTypeClick(item: StoreTypeModel, position: Int) {
        mFilterType.dismiss()

        mSelectedType = item
        val result = if (requireView().findViewById<EditText>(R.id.search_view).text == null || requireView()
                .findViewById<EditText>(R.id.search_view).text.isEmpty()
        ) {
            mPresenter?.filterAndSort(
                mSelectedArea, mSelectedType,
                mSelectedCategory, mSelectedPositionSort, mStoreList
            )
        } else {
            val list = filterNameAndInfoResult(requireView().findViewById<EditText>(R.id.search_view).text.toString(), mStoreList!!)
            mPresenter?.filterAndSort(
                mSelectedArea, mSelectedType,
                mSelectedCategory, mSelectedPositionSort, list
            )
        }
        requireView().findViewById<RecyclerView>(R.id.rv_list_store).adapter = StoreListAdapter(result!!, activity)
        if (result.isEmpty()) {
            requireView().findViewById<RelativeLayout>(R.id.layout_blank_item).visibility = View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.rv_list_store).visibility = View.GONE
        } else {
            requireView().findViewById<RelativeLayout>(R.id.layout_blank_item).visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.rv_list_store).visibility = View.VISIBLE
        }
    }

    /**
     * Replaces the category with the chosen sub-category item and closes the category popup only
     * when isDismiss is true, then rebuilds the list the same way as onAreaClick.
     */
    override fun onSubCateClick(item: CategoryModel, isDismiss: Boolean) {
        if (isDismiss) mFilterCategory.dismiss()
        mSelectedCategory = item
        val result = if (requireView().findViewById<EditText>(R.id.search_view).text == null || requireView()
                .findViewById<EditText>(R.id.search_view).text.isEmpty()
        ) {
            mPresenter?.filterAndSort(
                mSelectedArea, mSelectedType,
                mSelectedCategory, mSelectedPositionSort, mStoreList
            )
        } else {
            val list = filterNameAndInfoResult(requireView().findViewById<EditText>(R.id.search_view).text.toString(), mStoreList!!)
            mPresenter?.filterAndSort(
                mSelectedArea, mSelectedType,
                mSelectedCategory, mSelectedPositionSort, list
            )
        }
        requireView().findViewById<RecyclerView>(R.id.rv_list_store).adapter = StoreListAdapter(result!!, activity)
        if (result.isEmpty()) {
            requireView().findViewById<RelativeLayout>(R.id.layout_blank_item).visibility = View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.rv_list_store).visibility = View.GONE
        } else {
            requireView().findViewById<RelativeLayout>(R.id.layout_blank_item).visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.rv_list_store).visibility = View.VISIBLE
        }
    }

    /**
     * Called for a top-level category choice. It sets the category and rebuilds the list like the
     * other callbacks but leaves the category popup open.
     */
    override fun onClick(item: CategoryModel, pos: Int) {
        mSelectedCategory = item
        val result = if (requireView().findViewById<EditText>(R.id.search_view).text == null || requireView()
                .findViewById<EditText>(R.id.search_view).text.isEmpty()
        ) {
            mPresenter?.filterAndSort(
                mSelectedArea, mSelectedType,
                mSelectedCategory, mSelectedPositionSort, mStoreList
            )
        } else {
            val list = filterNameAndInfoResult(requireView().findViewById<EditText>(R.id.search_view).text.toString(), mStoreList!!)
            mPresenter?.filterAndSort(
                mSelectedArea, mSelectedType,
                mSelectedCategory, mSelectedPositionSort, list
            )
        }
        requireView().findViewById<RecyclerView>(R.id.rv_list_store).adapter = StoreListAdapter(result!!, activity)
        if (result.isEmpty()) {
            requireView().findViewById<RelativeLayout>(R.id.layout_blank_item).visibility = View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.rv_list_store).visibility = View.GONE
        } else {
            requireView().findViewById<RelativeLayout>(R.id.layout_blank_item).visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.rv_list_store).visibility = View.VISIBLE
        }
    }

    /**
     * Closes the sort popup and stores the new sort index, which filterAndSort then applies to the
     * same area, type, category and search narrowing as the other callbacks.
     */
    override fun onSortClick(position: Int) {
        mPopupSort.dismiss()
        mSelectedPositionSort = position
        val result = if (requireView().findViewById<EditText>(R.id.search_view).text == null || requireView()
                .findViewById<EditText>(R.id.search_view).text.isEmpty()
        ) {
            mPresenter?.filterAndSort(
                mSelectedArea, mSelectedType,
                mSelectedCategory, mSelectedPositionSort, mStoreList
            )
        } else {
            val list = filterNameAndInfoResult(requireView().findViewById<EditText>(R.id.search_view).text.toString(), mStoreList!!)
            mPresenter?.filterAndSort(
                mSelectedArea, mSelectedType,
                mSelectedCategory, mSelectedPositionSort, list
            )
        }
        requireView().findViewById<RecyclerView>(R.id.rv_list_store).adapter = StoreListAdapter(result!!, activity)
        if (result.isEmpty()) {
            requireView().findViewById<RelativeLayout>(R.id.layout_blank_item).visibility = View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.rv_list_store).visibility = View.GONE
        } else {
            requireView().findViewById<RelativeLayout>(R.id.layout_blank_item).visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.rv_list_store).visibility = View.VISIBLE
        }
    }
}
