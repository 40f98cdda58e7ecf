/*
 * Wraps any group comparator. When thisThenBy returns 0 for two groups, their leading stores'
 * storeId values decide, smaller first by natural order, so equal groups get a fixed order.
 */
package jp.co.jaldevik.japanguide.tw.ui.tabSearch

import java.util.Comparator
import jp.co.jaldevik.japanguide.tw.model.local.StoreShotageModel

/**
 * Group form: thisThenBy decides first, then ascending storeId of each group's first store; empty
 * groups throw.
 */
internal class SortByPublicDayThenByGroupStoreId(private val thisThenBy: Comparator<List<StoreShotageModel>>) : Comparator<List<StoreShotageModel>> {
    override fun compare(o1: List<StoreShotageModel>, o2: List<StoreShotageModel>): Int {
        val result = thisThenBy.compare(o1, o2)
        return if (result == 0) compareValues(o1[0].storeId, o2[0].storeId) else result
    }
}
