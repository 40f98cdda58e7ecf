/*
 * Orders stores by straight-line distance in meters from the current position, nearest first. It
 * builds a Location for each store and one for the current fix, then compares the floats that
 * Location.distanceTo returns. CURRENT_LAT and CURRENT_LON are read again on every comparison.
 */
package jp.co.jaldevik.japanguide.tw.ui.tabSearch

import android.location.Location
import java.util.Comparator
import jp.co.jaldevik.japanguide.tw.Constant
import jp.co.jaldevik.japanguide.tw.model.local.StoreShotageModel

/**
 * Nearest first by meters to Constant.CURRENT_LAT/LON, which must be set or !! throws.
 */
internal class SortNearByStoreComparator : Comparator<StoreShotageModel> {
    /**
     * With o1 at 120 m and o2 at 500 m, compareValues(120f, 500f) is negative, so o1 sorts first;
     * equal distances give 0.
     */
    override fun compare(o1: StoreShotageModel,
                         o2: StoreShotageModel): Int {
        // Stores without coordinates fall back to the current position
        return compareValues(Location("").apply {
            // A store missing both coordinates measures 0 m and sorts first; each axis falls back
            // separately.
            latitude = o1.latitude ?: Constant.CURRENT_LAT!!
            longitude = o1.longitude ?: Constant.CURRENT_LON!!
        }.distanceTo(Location("").apply {
            latitude = Constant.CURRENT_LAT!!
            longitude = Constant.CURRENT_LON!!
        }), Location("").apply {
            latitude = o2.latitude ?: Constant.CURRENT_LAT!!
            longitude = o2.longitude ?: Constant.CURRENT_LON!!
        }.distanceTo(Location("").apply {
            latitude = Constant.CURRENT_LAT!!
            longitude = Constant.CURRENT_LON!!
        }))
    }
}
