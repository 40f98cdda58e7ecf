/*
 * Edit-form presenter whose every method has an empty body, so calls to it have no effect.
 */
package jp.co.jaldevik.japanguide.tw.ui.bookmark

import com.google.android.gms.maps.model.LatLng

class EditBookmarkPresenter(val view: EditBookmarkContract.View) : EditBookmarkContract.Presenter {
    override fun reverseGeocoding(location: LatLng) {

    }

    override fun start() {

    }

    override fun stop() {

    }
}
