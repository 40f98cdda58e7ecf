/*
 * Last tie-breaker for store groups: only after previous returns 0 does it order by the first
 * store's storeId, using compareValues, which puts a null id before any other.
 */
package jp.co.jaldevik.japanguide.tw.ui.tabSearch

import java.util.Comparator

import jp.co.jaldevik.japanguide.tw.model.local.StoreShotageModel

class SortOsusumeThenByGroupStoreId<T>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        val previousCompare = previous.compare(o1, o2)
        return if (previousCompare == 0)
            // On a tie, order by the first element's storeId ascending; every list must be
            // non-empty.
            compareValues((o1 as List<StoreShotageModel>)[0].storeId, (o2 as List<StoreShotageModel>)[0].storeId)
        else
            previousCompare
    }
}
