/*
 * Each comparison builds four Location objects and compares two float distances in meters between
 * a group's leading store and the current position.
 */
package jp.co.jaldevik.japanguide.tw.ui.tabSearch

import android.location.Location
import java.util.Comparator
import jp.co.jaldevik.japanguide.tw.Constant
import jp.co.jaldevik.japanguide.tw.model.local.StoreShotageModel

/**
 * Orders groups nearest first using only each group's first store; an empty group throws, and
 * Constant.CURRENT_LAT/LON must be set.
 */
internal class SortNearByGroupComparator : Comparator<List<StoreShotageModel>> {
    override fun compare(o1: List<StoreShotageModel>,
                         o2: List<StoreShotageModel>): Int {
        // Stores without coordinates fall back to the current position
        return compareValues(Location("").apply {
            // Both coordinates missing means 0 m, putting that group first.
            latitude = o1[0].latitude ?: Constant.CURRENT_LAT!!
            // The fallback applies per coordinate. A store with a latitude but no longitude uses
            // its own latitude and the current longitude, so the distance runs along the meridian
            // only and is not 0.
            longitude = o1[0].longitude ?: Constant.CURRENT_LON!!
        }.distanceTo(Location("").apply {
            latitude = Constant.CURRENT_LAT!!
            longitude = Constant.CURRENT_LON!!
        }),(Location("").apply {
            // A store with neither coordinate ties with any other such store at 0 m, because
            // comparing 0 with 0 returns 0.
            latitude = o2[0].latitude ?: Constant.CURRENT_LAT!!
            longitude = o2[0].longitude ?: Constant.CURRENT_LON!!
        }.distanceTo(Location("").apply {
            latitude = Constant.CURRENT_LAT!!
            longitude = Constant.CURRENT_LON!!
        })))
    }
}
