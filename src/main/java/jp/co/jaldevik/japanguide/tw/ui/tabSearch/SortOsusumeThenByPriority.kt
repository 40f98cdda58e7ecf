/*
 * Store-level counterpart of the group priority chain: once previous ties, priority goes through
 * keyComparator with o2 first, reversing its order. Both items must be StoreShotageModel.
 */
package jp.co.jaldevik.japanguide.tw.ui.tabSearch

import java.util.Comparator

import jp.co.jaldevik.japanguide.tw.model.local.StoreShotageModel

class SortOsusumeThenByPriority<T>(private val previous: Comparator<T>,
                                     private val keyComparator: Comparator<Any?>) : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        val previousCompare = previous.compare(o1, o2)
        return if (previousCompare == 0)
            // o2 is passed before o1, so ties put the higher priority first under keyComparator.
            keyComparator.compare((o2 as StoreShotageModel).priority, (o1 as StoreShotageModel).priority)
        else
            previousCompare
    }
}
