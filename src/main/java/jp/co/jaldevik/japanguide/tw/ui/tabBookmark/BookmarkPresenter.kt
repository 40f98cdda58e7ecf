/*
 * Presenter for the bookmark view that registers itself with that view as soon as it is
 * constructed; its start and stop hooks do nothing.
 */
package jp.co.jaldevik.japanguide.tw.ui.tabBookmark

import android.content.Context

import jp.co.jaldevik.japanguide.tw.BasePresenter

class BookmarkPresenter(private val context: Context,
                        private val mView: BookmarkContract.View
) :
    BasePresenter(), BookmarkContract.Presenter {
    init {
        mView.setPresenter(this)
    }

    override fun start() {

    }

    override fun stop() {

    }

}
