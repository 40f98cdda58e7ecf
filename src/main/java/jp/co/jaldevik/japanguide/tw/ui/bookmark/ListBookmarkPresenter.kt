/*
 * Thin presenter for the bookmark list with no state besides its view. Each getListBookmark call
 * answers synchronously, on the caller's thread, by passing BookmarkLocationModel.all straight
 * back to the view.
 */
package jp.co.jaldevik.japanguide.tw.ui.bookmark

import jp.co.jaldevik.japanguide.tw.BasePresenter
import jp.co.jaldevik.japanguide.tw.model.local.BookmarkLocationModel

class ListBookmarkPresenter(private val mView: ListBookmarkContract.View)
    : BasePresenter(), ListBookmarkContract.Presenter {

    /**
     * Registers itself with the view at construction, so setPresenter needs no separate call.
     */
    init {
        mView.setPresenter(this)
    }

    /**
     * Reads every saved location from Realm, in stored order, and hands the copies to the view.
     */
    override fun getListBookmark() {
        mView.onGetListBookmark(BookmarkLocationModel.all)
    }

    override fun start() {

    }

    override fun stop() {

    }
}
