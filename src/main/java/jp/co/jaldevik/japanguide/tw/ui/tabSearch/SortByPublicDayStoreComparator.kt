/*
 * Swapping the arguments gives descending order: with startDates on the 1st and the 5th of a
 * month, the store on the 5th compares as smaller and sorts first.
 */
package jp.co.jaldevik.japanguide.tw.ui.tabSearch

import java.util.Comparator
import jp.co.jaldevik.japanguide.tw.Constant
import jp.co.jaldevik.japanguide.tw.model.local.StoreShotageModel

/**
 * Equal start dates return 0; both strings go through Constant.dateSDF on every single comparison.
 */
internal class SortByPublicDayStoreComparator : Comparator<StoreShotageModel> {
    override fun compare(o1: StoreShotageModel, o2: StoreShotageModel): Int {
        // Latest start date first
        return compareValues(Constant.dateSDF.parse(o2.startDate), Constant.dateSDF.parse(o1.startDate))
    }
}
