/*
 * Wraps a store comparator so that ties no longer depend on input order. When thisThenBy finds two
 * stores equal, the one whose storeId compares smaller by natural order goes first.
 */
package jp.co.jaldevik.japanguide.tw.ui.tabSearch

import java.util.Comparator
import jp.co.jaldevik.japanguide.tw.model.local.StoreShotageModel

/**
 * Runs thisThenBy first; only when it returns 0 does ascending storeId break the tie.
 */
internal class SortByPublicDayThenByStoreId(private val thisThenBy: Comparator<StoreShotageModel>) : Comparator<StoreShotageModel> {
    override fun compare(o1: StoreShotageModel, o2: StoreShotageModel): Int {
        val result = thisThenBy.compare(o1, o2)
        return if (result == 0) compareValues(o1.storeId, o2.storeId) else result
    }
}
