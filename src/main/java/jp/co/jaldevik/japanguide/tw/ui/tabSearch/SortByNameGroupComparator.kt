/*
 * Only element 0 of each group is read, so a group is placed by its first store's English name.
 * toLowerCase without a locale uses the default locale.
 */
package jp.co.jaldevik.japanguide.tw.ui.tabSearch

import java.util.Comparator
import jp.co.jaldevik.japanguide.tw.model.local.StoreShotageModel

/**
 * Orders groups by the first store's nameEn, ignoring case; null names first; empty groups throw.
 */
internal class SortByNameGroupComparator : Comparator<List<StoreShotageModel>> {
    override fun compare(o1: List<StoreShotageModel>,
                         o2: List<StoreShotageModel>): Int {
        return compareValues(o1[0].nameEn?.toLowerCase(), o2[0].nameEn?.toLowerCase())
    }
}
