/*
 * Breaks ties left by a previous group comparator by handing both store lists to
 * SearchPresenter.compareCoupon. How coupons rank is decided there, not here.
 */
package jp.co.jaldevik.japanguide.tw.ui.tabSearch

import java.util.Comparator

import jp.co.jaldevik.japanguide.tw.model.local.StoreShotageModel

// sort coupon
class SortOsusumeThenByGroupCoupon<T>(private val previous: Comparator<T>, private val presenter: SearchPresenter) : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        var result = previous.compare(o1, o2)
        if (result == 0) {
            // The presenter is consulted only on a tie, and both items must be lists.
            result = presenter.compareCoupon(o1 as List<StoreShotageModel>, o2 as List<StoreShotageModel>)
        }
        return result
    }
}
