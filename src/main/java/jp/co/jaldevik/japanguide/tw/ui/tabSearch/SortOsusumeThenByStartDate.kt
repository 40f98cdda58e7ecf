/*
 * Breaks ties from a previous comparator by comparing startDate through keyComparator, reversed.
 * The result means newest first only if keyComparator orders start dates chronologically, since it
 * receives whatever startDate holds.
 */
package jp.co.jaldevik.japanguide.tw.ui.tabSearch

import java.util.Comparator

import jp.co.jaldevik.japanguide.tw.model.local.StoreShotageModel

// desc - last date
class SortOsusumeThenByStartDate<T>(private val previous: Comparator<T>,
                                      private val keyComparator: Comparator<Any?>) : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        val previousCompare = previous.compare(o1, o2)
        return if (previousCompare == 0)
            // Swapped arguments make ties sort by startDate descending, so the latest start date
            // comes first.
            keyComparator.compare((o2 as StoreShotageModel).startDate, (o1 as StoreShotageModel).startDate)
        else
            previousCompare
    }
}
