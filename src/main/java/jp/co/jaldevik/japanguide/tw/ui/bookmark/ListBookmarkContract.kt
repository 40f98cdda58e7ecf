/*
 * Pairs a presenter asked to fetch the bookmarks with a view that receives the fetched list in
 * onGetListBookmark.
 */
package jp.co.jaldevik.japanguide.tw.ui.bookmark

import jp.co.jaldevik.japanguide.tw.BaseContract
import jp.co.jaldevik.japanguide.tw.model.local.BookmarkLocationModel

interface ListBookmarkContract {

    interface Presenter : BaseContract.Presenter {
        fun getListBookmark()
    }

    interface View : BaseContract.View<Presenter> {
        fun onGetListBookmark(list: List<BookmarkLocationModel>)
    }
}
