/*
 * Loads the category map and store list once, then serves the map view's requests for routes and
 * filtered stores, answering each through a view callback. The init block registers with the view,
 * loads the native "keys" library and calls start(), so both fields are filled before any filter
 * call. Filtering only reads mCategories and mListAllStore, and only start() replaces them.
 * Routing picks a language from Utility checks and decodes the server key from Base64 on each
 * request.
 */
package jp.co.jaldevik.japanguide.tw.ui.tabMap

import android.content.Context
import android.util.Base64

import com.akexorcist.googledirection.DirectionCallback
import com.akexorcist.googledirection.GoogleDirection
import com.akexorcist.googledirection.model.Direction
import com.google.android.gms.maps.model.LatLng

import io.realm.Realm
import io.realm.RealmResults

import jp.co.jaldevik.japanguide.tw.BasePresenter
import jp.co.jaldevik.japanguide.tw.model.local.BookmarkStoreIdModel
import jp.co.jaldevik.japanguide.tw.model.local.CategoryModel
import jp.co.jaldevik.japanguide.tw.model.local.StoreShortageLocal
import jp.co.jaldevik.japanguide.tw.model.local.StoreShotageModel
import jp.co.jaldevik.japanguide.tw.utility.Utility
import jp.co.dalrilor.taskis.data.local.BaseLocal

import kotlin.text.Charsets

class MapPresenter(private val context: Context, private val mView: MapContract.View) : BasePresenter(), MapContract.Presenter {
    private var mCategories: HashMap<String, CategoryModel> = HashMap()
    private var mListAllStore: Array<StoreShotageModel> = arrayOf()

    init {
        mView.setPresenter(this)
        System.loadLibrary("keys")
        start()
    }

    // Base64-encoded Directions API key supplied by the native "keys" library
    external fun getDirectionKey(): String

    override fun start() {
        mCategories = BaseLocal.loadMapCategory(context)
        val storeLtmpLocal = StoreShortageLocal.getValidStore()
        // Valid stores from StoreShortageLocal win; the BaseLocal list is used only when that
        // result is empty.
        val listShortageStore = if (storeLtmpLocal.isEmpty()) BaseLocal.loadListShortageStore() else storeLtmpLocal
        mListAllStore = StoreShortageLocal.filterStoreDateForMap(listShortageStore)
    }

    override fun stop() {

    }

    override fun getCategories(): Map<String, CategoryModel> {
        return mCategories
    }

    override fun getDirection(start: LatLng, end: LatLng, routeMode: String) {
        // The first true check wins, so if isTl() and isKo() were both true the language would be
        // "th".
        val lang = when {
            Utility.isTl() -> "th"
            Utility.isKo() -> "ko"
            Utility.isZhcn() -> "zh-CN"
            Utility.isZhtw() -> "zh-TW"
            else -> "en"
        }

        // The native string is Base64-decoded to UTF-8 text on every call and is never kept in a
        // field.
        GoogleDirection.withServerKey(String(Base64.decode(getDirectionKey(), Base64.DEFAULT), Charsets.UTF_8))
                .from(start)
                .to(end)
                .transportMode(routeMode)
                .language(lang)
                .execute(object : DirectionCallback {
                    override fun onDirectionSuccess(direction: Direction, rawBody: String) {
                        mView.onDrawDirection(direction)
                    }

                    // A failure sends null, so the view must treat null as "no route".
                    override fun onDirectionFailure(t: Throwable) {
                        mView.onDrawDirection(null)
                    }
                })
    }

    /**
     * filterId is either a keyword or a category id. For an id such as "11", a store is kept when
     * its category's id or parentId is "11". Only this branch skips stores without coordinates;
     * the keyword branches pass them through.
     */
    override fun filterStore(filterId: String) {
        val listFiltered = ArrayList<StoreShotageModel>()
        when (filterId) {
            "recommend" -> listFiltered.addAll(filterByTypeD())
            "bookmark" -> listFiltered.addAll(filterByBookmark())
            "display_all" -> listFiltered.addAll(mListAllStore)
            else -> {
                for (item in mListAllStore) {
                    if (item.latitude == null || item.longitude == null)
                        continue

                    // A categoryId missing from mCategories gives a null category, so both
                    // comparisons fail and the store is dropped.
                    val category = mCategories[item.categoryId.toString()]

                    if (category?.id == filterId || category?.parentId == filterId) {
                        listFiltered.add(item)
                    }
                }
            }
        }
        mView.onFiltedCategory(listFiltered.toTypedArray())
    }

    private fun filterByBookmark(): List<StoreShotageModel> {
        val realm = Realm.getDefaultInstance()
        val results: RealmResults<BookmarkStoreIdModel> = realm.where(BookmarkStoreIdModel::class.java).findAll()
        // copyFromRealm detaches the bookmarks so their storeIds can still be read after
        // realm.close().
        val bookmark = realm.copyFromRealm(results)
        realm.close()
        if (!bookmark.isEmpty()) {
            val listId = bookmark.map { it.storeId }
            return mListAllStore.filter {
                listId.contains(it.storeId)
            }
        }

        return listOf()
    }

    private fun filterByTypeD(): List<StoreShotageModel> {
        return mListAllStore.filter {
            // Recommended stores are kept unless their categoryId is 61 or 62.
            it.isRecommend() && it.categoryId != 61 && it.categoryId != 62
        }.toList()
    }
}
