/*
 * Chains a priority key after a previous comparator for groups of stores. Priority is read from
 * each list's first store, and keyComparator decides how the values, nulls included, compare.
 */
package jp.co.jaldevik.japanguide.tw.ui.tabSearch

import java.util.Comparator

import jp.co.jaldevik.japanguide.tw.model.local.StoreShotageModel

/**
 * keyComparator takes Any?, so it must accept whatever type priority holds.
 */
class SortOsusumeThenByGroupPriority<T>(private val previous: Comparator<T>,
                                     private val keyComparator: Comparator<Any?>) : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        val previousCompare = previous.compare(o1, o2)
        return if (previousCompare == 0)
            // Ties sort by the first element's priority, highest first; an empty list throws, so
            // each needs one store.
            keyComparator.compare((o2 as List<StoreShotageModel>)[0].priority, (o1 as List<StoreShotageModel>)[0].priority)
        else
            previousCompare
    }
}
