package jp.co.jaldevik.japanguide.tw.ui.main

import jp.co.jaldevik.japanguide.tw.BaseContract

/**
 * This specifies the contract between the view and the presenter.
 */
interface MainContract {

    /**
     * The view is typed to this contract's Presenter.
     */
    interface View : BaseContract.View<Presenter> {
    }

    interface Presenter : BaseContract.Presenter {

    }
}
