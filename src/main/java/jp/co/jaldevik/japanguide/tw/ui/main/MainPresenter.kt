/*
 * Holds a context and a main view, and its start and stop methods are empty. The presenter's only
 * effect is the binding it makes with the view when it is built.
 */
package jp.co.jaldevik.japanguide.tw.ui.main

import android.content.Context
import android.support.annotation.NonNull
import jp.co.jaldevik.japanguide.tw.BaseContract
import jp.co.jaldevik.japanguide.tw.BasePresenter

/**
 * Presenter for [MainContract.View]; registers itself with the view on creation.
 */
class MainPresenter(@NonNull var context: Context,
                    @NonNull private val mView: MainContract.View) : BasePresenter(),
        MainContract.Presenter {

    init {
        // This runs during construction, so the view already holds this instance before any caller
        // can call start.
        mView.setPresenter(this)
    }

    override fun stop() {
    }

    override fun start() {
    }
}
