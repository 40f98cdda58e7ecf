/*
 * Groups StoreShotageModel entries and orders each group by whether any member's expireDate,
 * parsed with Constant.dateSDF, still falls on or after Utility.getCurrentDate(). Equality looks
 * only at each group's first store, so mStoreGroup must be assigned and non-empty before
 * comparing.
 */
package jp.co.jaldevik.japanguide.tw.model.local

import java.util.ArrayList

import jp.co.jaldevik.japanguide.tw.Constant
import jp.co.jaldevik.japanguide.tw.utility.Utility

class StoreShotageGroupModel : Comparable<StoreShotageGroupModel> {
    /**
     * Lateinit, so reading it before assignment throws UninitializedPropertyAccessException.
     */
    lateinit var mStoreGroup: List<StoreShotageModel>

    // Groups without any unexpired store are ordered before groups that have one.
    override fun compareTo(other: StoreShotageGroupModel): Int {
        // Collects this group's stores whose expireDate is non-null and not yet past; only
        // emptiness of the result matters.
        val list = ArrayList<StoreShotageModel>()
        for (store in mStoreGroup)
            if (store.expireDate != null && Constant.dateSDF.parse(store.expireDate!!).compareTo(Utility.getCurrentDate()) >= 0)
                list.add(store)
        val list2 = ArrayList<StoreShotageModel>()
        for (store in other.mStoreGroup)
            if (store.expireDate != null && Constant.dateSDF.parse(store.expireDate!!).compareTo(Utility.getCurrentDate()) >= 0)
                list2.add(store)
        if (list.isNotEmpty() && list2.isNotEmpty() || (list.isEmpty() && list2.isEmpty()))
            return 0
        else if (list.isEmpty() && list2.isNotEmpty())
            // Example: all of this group's stores expired, other has one live store, so list is
            // empty, list2 is not, giving -1.
            return -1
        else
            return 1
    }

    override fun equals(other: Any?): Boolean {
        if (other is StoreShotageGroupModel) {
            // Only the first entries' storeId values are compared; the rest of each list is
            // ignored.
            if (mStoreGroup[0].storeId == other.mStoreGroup[0].storeId) {
                return true
            }
        }
        return false
    }
}
