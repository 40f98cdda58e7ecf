/*
 * Chains a start-date key after a previous comparator for store groups. Each list's first
 * startDate goes to keyComparator with the arguments swapped, which reverses its order, so an
 * ascending keyComparator yields newest first.
 */
package jp.co.jaldevik.japanguide.tw.ui.tabSearch

import java.util.Comparator

import jp.co.jaldevik.japanguide.tw.model.local.StoreShotageModel

class SortOsusumeThenByGroupStartDate<T>(private val previous: Comparator<T>,
                                     private val keyComparator: Comparator<Any?>) : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        val previousCompare = previous.compare(o1, o2)
        return if (previousCompare == 0)
            // Ties put the latest startDate first, read from each list's first element, which must
            // exist.
            keyComparator.compare((o2 as List<StoreShotageModel>)[0].startDate, (o1 as List<StoreShotageModel>)[0].startDate)
        else
            previousCompare
    }
}
