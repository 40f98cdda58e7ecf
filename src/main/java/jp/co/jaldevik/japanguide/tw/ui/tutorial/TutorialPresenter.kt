/*
 * Binds itself to the given view on construction through setPresenter; start and stop do nothing.
 */
package jp.co.jaldevik.japanguide.tw.ui.tutorial

import android.content.Context

import jp.co.jaldevik.japanguide.tw.BasePresenter

class TutorialPresenter(private val context: Context, private val mView: TutorialContract.View)
    : BasePresenter(), TutorialContract.Presenter {

    init {
        mView.setPresenter(this)
    }

    override fun start() {

    }

    override fun stop() {
    }
}
