/*
 * Pairs a reverse-geocoding presenter with a view whose address callback has an empty default, so
 * views need not override it.
 */
package jp.co.jaldevik.japanguide.tw.ui.bookmark

import com.google.android.gms.maps.model.LatLng

import jp.co.jaldevik.japanguide.tw.BaseContract

interface EditBookmarkContract {

    interface Presenter : BaseContract.Presenter {
        fun reverseGeocoding(location: LatLng)
    }

    interface View : BaseContract.View<Presenter> {
        fun onGetGeocoding(address: String) {}
    }
}
