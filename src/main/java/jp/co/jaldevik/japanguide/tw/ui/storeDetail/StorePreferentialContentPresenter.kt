/*
 * Presenter for the coupon screen that registers itself with its view through setPresenter while
 * being constructed; start and stop do nothing.
 */
package jp.co.jaldevik.japanguide.tw.ui.storeDetail

import android.content.Context
import android.support.annotation.NonNull

import jp.co.jaldevik.japanguide.tw.BasePresenter

/**
 * 商店のクーポン presenter
 */
class StorePreferentialContentPresenter(@NonNull context: Context, @NonNull view: StoreDetailContract.View)
    : BasePresenter(), StoreDetailContract.Presenter {
    private val context: Context
    private val mView: StoreDetailContract.View

    init {
        this.context = context
        mView = view
        mView.setPresenter(this)
    }

    override fun start() {

    }

    override fun stop() {

    }


}
