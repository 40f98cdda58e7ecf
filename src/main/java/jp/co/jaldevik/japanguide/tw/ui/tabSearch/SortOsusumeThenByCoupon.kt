/*
 * Adds coupon presence as a tie-breaker after any previous comparator. The type is generic, but on
 * a tie both items are cast to StoreShotageModel, so it must only sort stores.
 */
package jp.co.jaldevik.japanguide.tw.ui.tabSearch

import java.util.Comparator

import jp.co.jaldevik.japanguide.tw.model.local.StoreShotageModel

// desc - coupon
class SortOsusumeThenByCoupon<T>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        // previous decides whenever it returns nonzero, and the coupon flag is read only on a tie.
        val previousCompare = previous.compare(o1, o2)
        return if (previousCompare == 0)
            // o2 is passed before o1, and false sorts before true, so stores with a coupon come
            // first.
            compareValues((o2 as StoreShotageModel).isHasCoupon, (o1 as StoreShotageModel).isHasCoupon)
        else
            previousCompare
    }
}
