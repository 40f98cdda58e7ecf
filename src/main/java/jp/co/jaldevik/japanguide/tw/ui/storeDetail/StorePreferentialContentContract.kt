/*
 * Pairs the preferential content presenter and view types, adding nothing beyond the base
 * contract.
 */
package jp.co.jaldevik.japanguide.tw.ui.storeDetail

import jp.co.jaldevik.japanguide.tw.BaseContract

interface StorePreferentialContentContract {
    interface Presenter : BaseContract.Presenter
    interface View : BaseContract.View<Presenter>
}
