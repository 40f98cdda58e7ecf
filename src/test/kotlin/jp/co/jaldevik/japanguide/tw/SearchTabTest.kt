/*
 * Checks the search tab's store list, its keyword search, sort popup and category presets, and the
 * rules of SearchPresenter.filterAndSort and SearchFragment.filterNameAndInfoResult directly.
 * clean() resets Realm, the application's cached stores and the global location values in
 * Constant, so no distances apply unless a test sets a location. The UI tests import the stores
 * and drive MainActivity; the rule tests build store groups in memory, each a one-element list,
 * and compare the order of the store ids that come back.
 */
package jp.co.jaldevik.japanguide.tw

import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import io.realm.Realm
import jp.co.jaldevik.japanguide.tw.model.local.AreaModel
import jp.co.jaldevik.japanguide.tw.model.local.CategoryModel
import jp.co.jaldevik.japanguide.tw.model.local.StoreShotageModel
import jp.co.jaldevik.japanguide.tw.model.local.StoreTypeModel
import jp.co.jaldevik.japanguide.tw.ui.main.MainActivity
import jp.co.jaldevik.japanguide.tw.ui.storeDetail.ShopTopFragment
import jp.co.jaldevik.japanguide.tw.ui.storeDetail.StorePreferentialContentFragment
import jp.co.jaldevik.japanguide.tw.ui.tabSearch.SearchFragment
import jp.co.jaldevik.japanguide.tw.ui.tabSearch.SearchPresenter
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SearchTabTest {

    @Before
    fun clean() {
        Realm.getDefaultInstance().executeTransaction { it.deleteAll() }
        // Drops the stores the application keeps in memory, so a test cannot see the previous
        // test's list.
        MotenaishiDGApplication.instance.setStores(null)
        // A test that turns location on relies on this to turn it off again for the next test.
        Constant.GPS_ON = false; Constant.CURRENT_LAT = null; Constant.CURRENT_LON = null
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun startMain(): MainActivity {
        importServerStores()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Waits until the first dialog shown during start-up has closed before the test touches
        // the screen.
        waitUntil { !ShadowDialog.getShownDialogs()[0].isShowing }
        return activity
    }

    private fun shownList(activity: MainActivity): RecyclerView {
        idle()
        // Whatever fragment currently fills frame_layout_content; the list is ready once its
        // adapter is set.
        val list = activity.supportFragmentManager.findFragmentById(R.id.frame_layout_content)!!.view!!.findViewById<RecyclerView>(R.id.rv_list_store)
        waitUntil { list.adapter != null }
        return list
    }

    private fun rows(list: RecyclerView): List<View> {
        // A 480×8000 layout is tall enough to bind every row, so findViewHolderForAdapterPosition
        // finds a holder for each position.
        list.measure(0, 0); list.layout(0, 0, 480, 8000)
        return (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    private fun names(list: RecyclerView) = rows(list).map { it.findViewById<TextView>(R.id.tv_store_name).text.toString() }

    @Test
    fun searchTabListsStoresFindsByKeywordAndOpensARow() {
        val activity = startMain()
        activity.findViewById<View>(R.id.layout_tab_search).performClick()
        val list = shownList(activity)
        val search = activity.supportFragmentManager.findFragmentById(R.id.frame_layout_content) as SearchFragment
        // The default order on opening the tab.
        assertEquals(listOf("Shinjuku Soba House", "Shibuya Lucky Draw", "Haneda Lounge", "Ginza Craft Store",
                "Asakusa Rickshaw Tours", "Marunouchi Hotel", "Asakusa Tourist Notice", "Odaiba Seaside Park"), names(list))
        val soba = rows(list)[0]   // a coupon before none within a type
        assertEquals("Noodles", soba.findViewById<TextView>(R.id.tv_store_category).text.toString())
        // The coupon's benefit text for S001.
        assertEquals("10", soba.findViewById<TextView>(R.id.tv_benefit_description).text.toString())
        assertEquals(View.GONE, rows(list)[3].findViewById<View>(R.id.layout_benefit_description).visibility)   // expired
        // Hidden because clean() turned location off.
        assertEquals(View.GONE, soba.findViewById<View>(R.id.tv_distance).visibility)
        soba.findViewById<View>(R.id.layout_benefit_description).performClick(); idle()
        val coupon = activity.supportFragmentManager.findFragmentById(R.id.layoutContainer) as StorePreferentialContentFragment
        // The coupon screen receives the store code in DATA.
        assertEquals("S001", coupon.arguments!!.getString("DATA"))
        activity.onBackPressed(); idle()

        val field = search.view!!.findViewById<EditText>(R.id.search_view)
        field.setText("GINZA")
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // The IME search action runs the query; the list shrinks to the one match.
        waitUntil { list.adapter!!.itemCount == 1 }
        search.view!!.findViewById<View>(R.id.sort).performClick()
        rows(search.mPopupSort.contentView.findViewById(R.id.rv_filter_condition))[0].performClick()   // the keyword stays
        assertEquals(listOf("Ginza Craft Store"), names(list))
        field.setText("no such store")
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        waitUntil { search.view!!.findViewById<View>(R.id.layout_blank_item).visibility == View.VISIBLE }
        search.view!!.findViewById<View>(R.id.btn_clear).performClick()
        // Clearing the keyword brings back all eight stores and shows the list again after the
        // empty-state view.
        assertEquals(8, list.adapter!!.itemCount)
        assertEquals(View.VISIBLE, list.visibility)

        // The sort chosen in the popup stays in force after the keyword is cleared.
        rows(list)[0].performClick()   // sorted by name: Asakusa Rickshaw Tours
        idle()
        val shop = activity.supportFragmentManager.findFragmentById(R.id.layoutContainer) as ShopTopFragment
        assertEquals("S003", shop.arguments!!.getString("DATA"))
    }

    @Test
    fun categoryArgumentPresetsTheFilters() {
        val activity = startMain()
        // Each call replaces the earlier filters, so the three results do not narrow one another.
        activity.filterCategory(StoreTypeModel().apply { code = "N" })
        assertEquals(listOf("Odaiba Seaside Park"), names(shownList(activity)))   // N with tourist-spot children, by name
        activity.filterCategory(StoreTypeModel().apply { areaCode = 9; cityCode = "48" })
        assertEquals(listOf("Haneda Lounge"), names(shownList(activity)))   // airport area
        activity.filterCategory(StoreTypeModel().apply { code = "D" })
        assertEquals(listOf("Shinjuku Soba House", "Shibuya Lucky Draw"), names(shownList(activity)))
    }

    // Rules of SearchPresenter.filterAndSort over store groups built here.

    private fun store(id: String, type: String = "D", city: String = "13", cat: Int = 0, label: String? = null,
                      expire: String? = null, start: String = "2020-01-01 00:00:00", lat: Double? = null,
                      lon: Double? = null, name: String = "S$id", nameEn: String? = name, area: Int? = 3) =
            listOf(StoreShotageModel(store_id = id, store_code = "C$id", name = name, name_en = nameEn, store_type = type,
                    city_code = city, area_code = area, category_id = cat, coupon_label = label, expire_date = expire,
                    start_date = start, end_date = "2099-12-31 23:59:59", latitude = lat, longitude = lon,
                    store_detail = "detail of $name"))

    private val all = StoreTypeModel().apply { code = "All" }
    private val anyCategory = CategoryModel().apply { id = "0" }

    /**
     * A fresh presenter each call, with the area given by its city code ("00" is the default); it
     * returns the first store id of each group, in result order.
     */
    private fun run(stores: List<List<StoreShotageModel>>, area: String = "00", type: StoreTypeModel = all,
                    category: CategoryModel = anyCategory, sort: Int = 1): List<String> {
        val presenter = SearchPresenter(RuntimeEnvironment.getApplication(), SearchFragment())
        return presenter.filterAndSort(AreaModel().apply { cityCode = area }, type, category, sort, stores.toTypedArray())!!.map { it[0].storeId }
    }

    /**
     * A category with its parent id and subcategory list.
     */
    private fun cat(id: String?, parent: String? = null, vararg subs: CategoryModel) =
            CategoryModel().apply { this.id = id; parentId = parent; listSubCategory = subs.toMutableList() }

    @Test
    fun filtersByAreaTypeAndCategory() {
        val stores = listOf(store("1", "D", cat = 56), store("2", "C", city = "48", area = 9, cat = 57),
                store("3", "N", cat = 55), store("4", "P", cat = 61))
        // Area "13" keeps the city-13 stores; store 2, in city 48, drops out.
        assertEquals(listOf("1", "3", "4"), run(stores, area = "13"))
        assertEquals(listOf<String>(), run(stores, area = "01"))
        assertEquals(listOf("1", "2", "3", "4"), run(stores, area = "00"))

        assertEquals(listOf("3"), run(stores, type = StoreTypeModel().apply { code = "N" }))
        // A type that carries area and city codes selects by place, not by type code.
        assertEquals(listOf("2"), run(stores, type = StoreTypeModel().apply { areaCode = 9; cityCode = "48" }))

        val children = arrayOf(cat("56", "55"), cat("57", "55"))
        assertEquals(listOf("1", "2"), run(stores, category = cat("55", null, *children)))   // a parent means its children
        assertEquals(listOf("2"), run(stores, category = cat("57", "55")))
        // A category with no id of its own that lists itself first among its children still yields
        // both children's stores.
        val allRow = cat(null, "55", *children)
        allRow.listSubCategory!!.add(0, allRow)
        assertEquals(listOf("1", "2"), run(stores, category = allRow))
        assertEquals(listOf("4"), run(stores, category = cat("61")))
        // Type and category combine: the only C store has category 57, not 56, so nothing remains.
        assertEquals(listOf<String>(), run(stores, type = StoreTypeModel().apply { code = "C" }, category = cat("56", "55")))
    }

    @Test
    fun sortsByNameDateBenefitTypeAndDistance() {
        // Sort 0 is by name: store 2, with an empty English name, sorts as "Aoi", ahead of "Bar"
        // and "Zen".
        assertEquals(listOf("2", "3", "1"), run(listOf(store("1", name = "Zen"), store("2", name = "Aoi", nameEn = ""),
                store("3", name = "Bar")), sort = 0))
        // Sort 1 puts the later start date first; the two equal dates come out 1 before 2, though
        // they were given as 2, 1.
        assertEquals(listOf("3", "1", "2"), run(listOf(store("2"), store("1"), store("3", start = "2021-05-01 00:00:00")), sort = 1))

        val near = store("1", lat = 35.68, lon = 139.77)
        val far = store("2", lat = 35.55, lon = 139.78)
        val farCoupon = store("3", label = "5", expire = "2099-12-31", lat = 35.55, lon = 139.78)
        val expired = store("4", label = "5", expire = "2021-03-31", lat = 35.68, lon = 139.77)
        assertEquals(listOf("1", "2", "3", "4"), run(listOf(near, far, farCoupon, expired), sort = 4))   // no location: as given
        // Sort 2 puts the valid coupon first, then stores with no coupon in input order, and the
        // expired coupon last.
        assertEquals(listOf("3", "1", "2", "4"), run(listOf(near, far, farCoupon, expired), sort = 2))
        Constant.GPS_ON = true; Constant.CURRENT_LAT = 35.56; Constant.CURRENT_LON = 139.78
        // From 35.56, 139.78, stores 2 and 3 are 0.01° away (about 1.1 km) and come first in input
        // order; 1 and 4 are about 13 km off.
        assertEquals(listOf("2", "3", "1", "4"), run(listOf(near, far, farCoupon, expired), sort = 4))
        // With location on, the stores with no coupon are ordered by distance (2 before 1), and
        // the expired store still goes last though it was given second.
        assertEquals(listOf("3", "2", "1", "4"), run(listOf(near, expired, far, farCoupon), sort = 2))

        val types = listOf(store("1", "N"), store("2", "L"), store("3", "C", label = "5", expire = "2021-03-31"),
                store("4", "P"), store("5", "C", label = "1", expire = "2099-12-31"), store("6", "D"))
        // Sort 3 orders D, valid C, expired C, P, N; store 2, of type L, is left out.
        assertEquals(listOf("6", "5", "3", "4", "1"), run(types, sort = 3))
    }

    @Test
    fun typeSortPutsCouponsFirstThenLargerCouponsThenOtherLabels() {
        val stores = listOf(store("1", "C"), store("2", "C", label = "Free", expire = "2099-12-31"),
                store("3", "C", label = "5", expire = "2099-12-31"), store("4", "C", label = "10", expire = "2099-12-31"))
        // The larger number wins (10 before 5), a text label comes after numbers, and no label
        // comes last.
        assertEquals(listOf("4", "3", "2", "1"), run(stores, sort = 3))
        val presenter = SearchPresenter(RuntimeEnvironment.getApplication(), SearchFragment())
        // Plain stores, not groups, give the same order, returned as stores rather than groups.
        assertEquals(listOf("4", "3", "2", "1"), presenter.filterAndSort(AreaModel().apply { cityCode = "00" }, all, anyCategory, 3,
                stores.map { it[0] }.toTypedArray())!!.map { it.storeId })
    }

    @Test
    fun keywordMatchesNameEnglishNameAndDetailIgnoringCase() {
        val stores = arrayOf(store("1", name = "銀座クラフト", nameEn = "Ginza Craft"), store("2", name = "Soba House"))
        // A fresh SearchFragment is enough to run the match over the given groups.
        fun find(key: String) = SearchFragment().filterNameAndInfoResult(key, stores).map { it[0].storeId }
        assertEquals(listOf("1"), find("GINZA"))
        assertEquals(listOf("1"), find("クラフト"))
        assertEquals(listOf("2"), find("soba"))
        // The match also searches the store detail text, ignoring case: "detail of Soba House".
        assertEquals(listOf("2"), find("DETAIL OF SOBA"))
        assertEquals(listOf<String>(), find("ramen"))
    }
}
