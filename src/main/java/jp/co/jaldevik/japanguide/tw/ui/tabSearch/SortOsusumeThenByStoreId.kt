/*
 * Final store-level tie-breaker: only when previous returns 0 does it compare storeId with
 * compareValues, ascending, with a null id first, so distinct ids never leave a tie.
 */
package jp.co.jaldevik.japanguide.tw.ui.tabSearch

import java.util.Comparator

import jp.co.jaldevik.japanguide.tw.model.local.StoreShotageModel

class SortOsusumeThenByStoreId<T>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        val previousCompare = previous.compare(o1, o2)
        return if (previousCompare == 0)
            // On a tie, stores fall back to ascending storeId; both items must be
            // StoreShotageModel.
            compareValues((o1 as StoreShotageModel).storeId, (o2 as StoreShotageModel).storeId)
        else
            previousCompare
    }
}
