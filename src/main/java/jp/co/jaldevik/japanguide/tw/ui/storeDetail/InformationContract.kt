/*
 * Pairs a View bound to its own Presenter type with a Presenter, both extending BaseContract.
 */
package jp.co.jaldevik.japanguide.tw.ui.storeDetail

import jp.co.jaldevik.japanguide.tw.BaseContract

interface InformationContract {
    interface View : BaseContract.View<Presenter>

    interface Presenter : BaseContract.Presenter
}
