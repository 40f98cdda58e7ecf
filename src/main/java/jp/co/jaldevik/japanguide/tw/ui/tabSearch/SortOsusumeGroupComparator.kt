/*
 * Ranks store groups by their first store's topDisplay, high to low; the SortOsusumeThenByGroup
 * comparators take such an ordering as previous and break its ties.
 */
package jp.co.jaldevik.japanguide.tw.ui.tabSearch

import java.util.Comparator
import jp.co.jaldevik.japanguide.tw.model.local.StoreShotageModel

/**
 * Groups with larger first-store topDisplay come first; nulls last; empty groups throw.
 */
internal class SortOsusumeGroupComparator : Comparator<List<StoreShotageModel>> {
    override fun compare(o1: List<StoreShotageModel>, o2: List<StoreShotageModel>): Int {
        return compareValues(o2[0].topDisplay, o1[0].topDisplay)
    }
}
