/*
 * Reversing the arguments turns compareValues' ascending order into newest first: a store starting
 * on a later date gets the negative result and sorts ahead.
 */
package jp.co.jaldevik.japanguide.tw.ui.tabSearch

import java.util.Comparator
import jp.co.jaldevik.japanguide.tw.Constant
import jp.co.jaldevik.japanguide.tw.model.local.StoreShotageModel

/**
 * Both startDate strings are reparsed with Constant.dateSDF on every comparison, so a sort parses
 * repeatedly.
 */
internal class SortByBenefitCouponStoresByLatestStartDate : Comparator<StoreShotageModel> {
    override fun compare(o1: StoreShotageModel, o2: StoreShotageModel): Int {
        // Latest start date first
        return compareValues(Constant.dateSDF.parse(o2.startDate), Constant.dateSDF.parse(o1.startDate))
    }
}
