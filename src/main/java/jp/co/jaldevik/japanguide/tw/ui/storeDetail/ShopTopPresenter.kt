/*
 * Presenter that registers itself with its view through setPresenter on construction; start and
 * stop are empty.
 */
package jp.co.jaldevik.japanguide.tw.ui.storeDetail

import android.content.Context
import jp.co.jaldevik.japanguide.tw.BasePresenter

class ShopTopPresenter(private val context: Context, private val mView: StoreDetailContract.View) : BasePresenter(), StoreDetailContract.Presenter{

    init {
        this.mView.setPresenter(this)
    }

    override fun start() {

    }

    override fun stop() {

    }
}
