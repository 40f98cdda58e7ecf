/*
 * Distances are recomputed on every comparison instead of being cached, two per call, so sorting
 * many stores repeats the same distance work.
 */
package jp.co.jaldevik.japanguide.tw.ui.tabSearch

import android.location.Location
import java.util.Comparator
import jp.co.jaldevik.japanguide.tw.Constant
import jp.co.jaldevik.japanguide.tw.model.local.StoreShotageModel

/**
 * Same ordering as SortByBenefitCouponStoresByDistance: ascending distance in meters to the
 * current position. A store missing latitude or longitude, or an unset current position, makes !!
 * throw.
 */
internal class SortByBenefitOtherStoresByDistance : Comparator<StoreShotageModel> {
    override fun compare(o1: StoreShotageModel,
                         o2: StoreShotageModel): Int {
        // Example: 50 m against 50 m returns 0, which leaves equally distant stores to the sort's
        // tie handling.
        return compareValues(Location("").apply {
            latitude = o1.latitude!!
            longitude = o1.longitude!!
        }.distanceTo(Location("").apply {
            latitude = Constant.CURRENT_LAT!!
            longitude = Constant.CURRENT_LON!!
        }), Location("").apply {
            latitude = o2.latitude!!
            longitude = o2.longitude!!
        }.distanceTo(Location("").apply {
            latitude = Constant.CURRENT_LAT!!
            longitude = Constant.CURRENT_LON!!
        }))
    }
}
