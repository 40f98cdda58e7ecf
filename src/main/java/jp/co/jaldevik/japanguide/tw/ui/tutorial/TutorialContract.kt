/*
 * Declares empty view and presenter types for the tutorial screen's view/presenter contract.
 */
package jp.co.jaldevik.japanguide.tw.ui.tutorial

import jp.co.jaldevik.japanguide.tw.BaseContract

interface TutorialContract {

    interface View : BaseContract.View<Presenter> {
    }

    interface Presenter : BaseContract.Presenter {
    }
}
