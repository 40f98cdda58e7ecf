/*
 * Orders groups of stores so that groups with more unexpired entries come first, and breaks ties
 * by how near each group's first store is to the current position.
 */
package jp.co.jaldevik.japanguide.tw.ui.tabSearch

import android.location.Location

import java.util.Comparator

import jp.co.jaldevik.japanguide.tw.Constant
import jp.co.jaldevik.japanguide.tw.model.local.StoreShotageModel
import jp.co.jaldevik.japanguide.tw.utility.Utility

class CompareBenefitAndNearBy {
    /**
     * The companion itself is the Comparator, so callers pass CompareBenefitAndNearBy directly to
     * a sort.
     */
    companion object : Comparator<List<StoreShotageModel>> {
        override fun compare(p0: List<StoreShotageModel>?, p1: List<StoreShotageModel>?): Int {
            val list0 = p0!!.filter {
                // Keeps entries whose expireDate parses to a date not before
                // Utility.getCurrentDate(); a null expireDate counts as expired.
                it.expireDate != null && Constant.dateSDF.parse(it.expireDate).compareTo(Utility.getCurrentDate()) >= 0
            }
            val list1 = p1!!.filter {
                it.expireDate != null && Constant.dateSDF.parse(it.expireDate).compareTo(Utility.getCurrentDate()) >= 0
            }
            
            // Example: 3 unexpired entries in p0 and 1 in p1 give -(3-1) = -2, so p0 sorts first.
            // Distance is compared only when the counts match.
            return if (list0.size == list1.size) {
                // Without GPS or a known current position, equal counts compare as 0.
                if (Constant.GPS_ON && Constant.CURRENT_LAT != null && Constant.CURRENT_LON != null) {
                    if (p0[0].latitude != null && p0[0].longitude != null && p1[0].latitude != null && p1[0].longitude != null) {
                        val location0 = Location("")
                        location0.latitude = p0[0].latitude!!
                        location0.longitude = p0[0].longitude!!
                        val location1 = Location("")
                        location1.latitude = p1[0].latitude!!
                        location1.longitude = p1[0].longitude!!
                        val position = Location("")
                        position.latitude = Constant.CURRENT_LAT!!
                        position.longitude = Constant.CURRENT_LON!!
                        // The distances are in metres, so the group with the nearer first store
                        // sorts first. A group whose first store lacks both coordinates is put
                        // before one that has them.
                        location0.distanceTo(position).compareTo(location1.distanceTo(position))
                    } else if (p0[0].latitude == null && p0[0].longitude == null && p1[0].latitude != null && p1[0].longitude != null) {
                        -1
                    } else if (p0[0].latitude != null && p0[0].longitude != null && p1[0].latitude == null && p1[0].longitude == null) {
                        // Mirror case: p0 has coordinates and p1 has none, so p1 comes first.
                        1
                    } else {
                        0
                    }
                } else {
                    0
                }
            } else {
                -(list0.size - list1.size)
            }
        }
    }
}
