/*
 * Unlike the store comparators, this one parses with Constant.fullSdf, so these startDate strings
 * must match that format. o2's date goes first in compareValues so the latest group leads.
 */
package jp.co.jaldevik.japanguide.tw.ui.tabSearch

import java.util.Comparator
import jp.co.jaldevik.japanguide.tw.Constant
import jp.co.jaldevik.japanguide.tw.model.local.StoreShotageModel

/**
 * Compares groups by their first store only, parsed with Constant.fullSdf; an empty group throws
 * IndexOutOfBoundsException.
 */
internal class SortByPublicDayGroupComparator : Comparator<List<StoreShotageModel>> {
    override fun compare(o1: List<StoreShotageModel>, o2: List<StoreShotageModel>): Int {
        // Latest start date of the group's first store first
        return compareValues(Constant.fullSdf.parse(o2[0].startDate), Constant.fullSdf.parse(o1[0].startDate))
    }
}
