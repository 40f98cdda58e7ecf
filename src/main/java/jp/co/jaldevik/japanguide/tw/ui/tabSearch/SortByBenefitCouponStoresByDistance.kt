/*
 * Each call builds four Location objects and compares the two distanceTo results as floats in
 * meters.
 */
package jp.co.jaldevik.japanguide.tw.ui.tabSearch

import android.location.Location
import java.util.Comparator
import jp.co.jaldevik.japanguide.tw.Constant
import jp.co.jaldevik.japanguide.tw.model.local.StoreShotageModel

/**
 * Orders stores nearest first by straight-line distance in meters from Constant.CURRENT_LAT/LON;
 * every store and the current position must have coordinates, or !! throws.
 */
internal class SortByBenefitCouponStoresByDistance : Comparator<StoreShotageModel> {
    override fun compare(o1: StoreShotageModel, o2: StoreShotageModel): Int {
        // Example: stores 300 m and 1200 m away compare as 300f against 1200f, which gives a
        // negative result, so the nearer store goes first.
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
