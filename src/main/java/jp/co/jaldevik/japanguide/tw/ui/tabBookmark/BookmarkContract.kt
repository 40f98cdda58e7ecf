/*
 * Defines an empty bookmark view and presenter pair on top of the base view-presenter contract.
 */
package jp.co.jaldevik.japanguide.tw.ui.tabBookmark

import jp.co.jaldevik.japanguide.tw.BaseContract

interface BookmarkContract {
    interface View : BaseContract.View<BookmarkContract.Presenter> {

    }

    interface Presenter : BaseContract.Presenter {

    }
}
