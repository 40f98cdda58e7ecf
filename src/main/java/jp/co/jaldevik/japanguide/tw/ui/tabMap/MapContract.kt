/*
 * Defines the calls between a map screen View and its Presenter. The View receives filtered
 * stores, a route direction that may be null, and tap callbacks for store details, route searches
 * and pin actions at a location. The Presenter takes route endpoints with a mode and a category id
 * for filtering, and it also supplies the categories.
 */
package jp.co.jaldevik.japanguide.tw.ui.tabMap

import com.akexorcist.googledirection.model.Direction
import com.google.android.gms.maps.model.LatLng

import jp.co.jaldevik.japanguide.tw.BaseContract
import jp.co.jaldevik.japanguide.tw.model.local.CategoryModel
import jp.co.jaldevik.japanguide.tw.model.local.StoreShotageModel

interface MapContract {
    interface View: BaseContract.View<Presenter> {
        fun onFiltedCategory(listFiltered: Array<StoreShotageModel>)
        fun onDrawDirection(direction: Direction?)
        fun onTapMapDetail(store: StoreShotageModel?)
        fun onTapRouteSearch(store: StoreShotageModel?)
        fun onTapPinBookmark(location : LatLng)
        fun onTapPinRouteSearch(location : LatLng)
    }
    interface Presenter: BaseContract.Presenter {
        fun getDirection(start:LatLng, end:LatLng, routeMode: String)
        fun filterStore(categoryId: String)
        /**
         * Keys are string ids, which matches the categoryId.toString() lookup in ListStoreAdapter.
         */
        fun getCategories(): Map<String, CategoryModel>
    }
}
