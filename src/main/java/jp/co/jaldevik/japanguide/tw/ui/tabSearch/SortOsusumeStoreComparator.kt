/*
 * Ranks single stores by topDisplay, high to low, as a leading key that the store-level
 * SortOsusumeThenBy comparators can wrap to break ties.
 */
package jp.co.jaldevik.japanguide.tw.ui.tabSearch

import java.util.Comparator
import jp.co.jaldevik.japanguide.tw.model.local.StoreShotageModel

/**
 * Larger topDisplay first; a null topDisplay sorts after all non-null values.
 */
internal class SortOsusumeStoreComparator : Comparator<StoreShotageModel> {
    override fun compare(o1: StoreShotageModel, o2: StoreShotageModel): Int {
        return compareValues(o2.topDisplay, o1.topDisplay)
    }
}
