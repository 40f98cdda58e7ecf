/*
 * Defines the view and presenter pair for data updates: the view shows success or that nothing is
 * new, and the presenter checks and runs updates.
 */
package jp.co.jaldevik.japanguide.tw.ui.tabTop

import jp.co.jaldevik.japanguide.tw.BaseContract

interface TopContract {

    interface View : BaseContract.View<Presenter> {
        fun checkNoNewUpdate()
        fun checkUpdateSuccess()
    }

    interface Presenter : BaseContract.Presenter {
        fun checkUpdateData(): Boolean
        fun autoUpdateData()
        fun setValidStore()
    }
}
