/*
 * Presenter for the store detail view. It registers itself with that view when constructed, and
 * both start and stop do nothing.
 */
package jp.co.jaldevik.japanguide.tw.ui.storeDetail

import android.content.Context

import jp.co.jaldevik.japanguide.tw.BasePresenter

class StoreDetailPresenter(
        private val context: Context,
        private val mView: StoreDetailContract.View) : BasePresenter(), StoreDetailContract.Presenter {
    init {
        mView.setPresenter(this)
    }

    override fun start() {
        // no-op
    }

    override fun stop() {
        // no-op
    }
}
