/*
 * Supplies the shortage stores that are currently valid, taken from an application-wide cache,
 * from date-filtering a raw list, or from a Realm lookup by store code. The filters keep stores
 * whose start and end dates bracket the current date and whose type is not "L". They then order
 * the stores by descending startDate string.
 */
package jp.co.jaldevik.japanguide.tw.model.local

import io.realm.Realm

import jp.co.jaldevik.japanguide.tw.Constant
import jp.co.jaldevik.japanguide.tw.MotenaishiDGApplication
import jp.co.jaldevik.japanguide.tw.utility.Utility

object StoreShortageLocal {
    fun getValidStore(): Array<StoreShotageModel> {
        // Returns an empty array when the application cache is null.
        return MotenaishiDGApplication.instance.cachedStores ?:arrayOf()
    }

    /**
     * Returns one group per storeId, each holding all of that id's valid entries with the greatest
     * startDate first, rather than a single store per id.
     */
    fun getValidStore(mOriginalStoreList: Array<StoreShotageModel>): Array<List<StoreShotageModel>> {
        val now = Utility.getCurrentDate()
        val listStore = mOriginalStoreList.filter { st ->
            val start = Constant.dateSDF.parse(st.startDate)
            val end = Constant.dateSDF.parse(st.endDate)
            start <=  now && end >= now && st.storeType != "L"
        }
            .sortedByDescending { it.startDate }.groupBy { it.storeId }.values
        return listStore.map { it }.toTypedArray()
    }

    /**
     * Keeps the currently valid stores, newest start date first, one per store id.
     */
    fun filterStoreDateForMap(mOriginalStoreList: Array<StoreShotageModel>): Array<StoreShotageModel> {
        val now = Utility.getCurrentDate()
        val filteredLst = mOriginalStoreList.filter { st ->
            val start = Constant.fullSdf.parse(st.startDate)
            val end = Constant.fullSdf.parse(st.endDate)
            start <= now && end >= now && st.storeType != "L"
        }.sortedByDescending { it.startDate }

        val storedSet = mutableSetOf<String>()
        var results = mutableListOf<StoreShotageModel>()
        for (store in filteredLst) {
            // add returns false for an id already seen, so only the first entry per id after
            // sorting is kept.
            if (storedSet.add(store.storeId)) {
                results.add(store)
            }
        }
        return results.toTypedArray()
    }

    fun findStoreByStoreCode(storeCode: String) : StoreShotageModel? {
        val realm = Realm.getDefaultInstance()
        val realmStore = realm.where(StoreShotageModel::class.java).equalTo("storeCode", storeCode).findFirst()
        if (realmStore == null) {
            realm.close()
            return null
        }
        // Returns a detached copy, so the caller can use it after the realm is closed.
        val store = realm.copyFromRealm(realmStore)
        realm.close()
        return store
    }

}
