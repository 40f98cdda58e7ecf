/*
 * Reads stores from the default Realm and from the cached shortage data, filtering them by date
 * window, store type and distance. Each Realm query opens its own instance, detaches the results
 * with copyFromRealm and then closes the instance, so the returned models stay usable afterwards.
 * findNearestStore takes its stores from the StoreShortageLocal cache or from its map filter, then
 * trims them with a KD-tree. getValidStore keeps one store per id from those whose dates bracket
 * now.
 */
package jp.co.jaldevik.japanguide.tw.model.local

import io.realm.Realm

import java.text.ParseException
import java.util.Date

import jp.co.jaldevik.japanguide.tw.Constant
import jp.co.jaldevik.japanguide.tw.utility.LocationHelper
import jp.co.jaldevik.japanguide.tw.utility.Utility
import jp.co.dalrilor.taskis.data.local.BaseLocal

import net.sf.javaml.core.kdtree.KDTree

object StoreLocal {
    /**
     * Keeps each store with valid geo info that lies within inRadius km of the point. If more than
     * maxStore qualify, it swaps in the maxStore nearest from the KD-tree, which ranks by raw
     * latitude/longitude coordinates rather than km. Example: 12 stores within the radius and
     * maxStore 5 give the 5 nearest.
     */
    fun findNearestStore(latitude: Double, longitude: Double, inRadius: Double, maxStore: Int): Array<StoreShotageModel> {
        var validStores = StoreShortageLocal.getValidStore()
        if (validStores.isEmpty()) {
            // Fall back to the stored shortage list when nothing is cached in the application
            val models = BaseLocal.loadListShortageStore()
            validStores = StoreShortageLocal.filterStoreDateForMap(models)
        }

        val intRadius: Double = inRadius; // in km

        val filteredLst = mutableListOf<StoreShotageModel>()
        var storeCounter = 0
        val kd = KDTree(2)
        for (store in validStores) {
            if (!store.isValidGeoInfo()) {
                continue
            }
            val d = LocationHelper.getDistanceFromLatLonInKm(latitude, longitude, store.latitude!!, store.longitude!!)
            if (d <= intRadius) {
                kd.insert(doubleArrayOf(store.latitude!!, store.longitude!!), store)

                filteredLst.add(store)
                storeCounter++
            }
        }
        // At or below maxStore, the radius list is returned unsorted, in input order.
        if (storeCounter > 0 && storeCounter > maxStore) {
            filteredLst.clear()
            val results = kd.nearest(doubleArrayOf(latitude, longitude), maxStore)
            results.forEach {
                filteredLst.add(it as StoreShotageModel)
            }
        }

        return filteredLst.toTypedArray()
    }

    fun findStore(storeId: String): StoreModel? {
        val realm = Realm.getDefaultInstance()
        val realmStore = realm.where(StoreModel::class.java).equalTo("storeId", storeId).findFirst()
        if (realmStore == null) {
            realm.close()
            return null
        }
        // The copy stays readable after realm.close(), whereas the managed object would not.
        val store = realm.copyFromRealm(realmStore)
        realm.close()
        return store
    }

    fun findStoreByStoreCode(storeCode: String) : StoreModel? {
        val realm = Realm.getDefaultInstance()
        val realmStore = realm.where(StoreModel::class.java).equalTo("storeCode", storeCode).findFirst()
        if (realmStore == null) {
            realm.close()
            return null
        }
        val store = realm.copyFromRealm(realmStore)
        realm.close()
        return store
    }

    /**
     * Loads every StoreModel row with no filtering and returns detached copies.
     */
    fun getAllStore(): Array<StoreModel> {
        var listStore: List<StoreModel>
        val realm = Realm.getDefaultInstance()
        listStore = realm.where(StoreModel::class.java).findAll()
        listStore = realm.copyFromRealm(listStore)
        realm.close()

        return listStore.toTypedArray()
    }
    /**
     * Get valid store list.
     */
    @Throws(ParseException::class)
    fun getValidStore(): Array<StoreModel> {
        return getValidStore(StoreLocal.getAllStore())
    }
    /**
     * Get valid store list.
     */
    @Throws(ParseException::class)
    fun getValidStore(mOriginalStoreList: Array<StoreModel>): Array<StoreModel> {
        val now = Utility.getCurrentDate()
        val listStore: Collection<StoreModel> = mOriginalStoreList.filter { st ->
            val start = Constant.dateSDF.parse(st.startDate)
            val end = Constant.dateSDF.parse(st.endDate)
            // Both bounds are inclusive, and stores of type "L" are always excluded.
            start <=  now && end >= now && st.storeType != "L"
            }
        // groupBy keeps list order, so only the first store per storeId survives. Example: ids A,
        // B, A give the first A and B.
        return listStore.groupBy { it.storeId }.map { it.value[0] }.toTypedArray()
    }

    public fun setNotificationDate(store: StoreShotageModel, date: Date) {
        val realm = Realm.getDefaultInstance()
        realm.beginTransaction()
        // The lookup runs inside the transaction. When no row matches both storeId and storeCode,
        // the transaction is cancelled and the realm closed before returning.
        val storeShortage = realm.where(StoreShotageModel::class.java).equalTo("storeId", store.storeId).equalTo("storeCode",
                store.storeCode).findFirst() ?: run {
            realm.cancelTransaction()
            realm.close()
            return
        }
        // Stored as a string in Constant.appSDF format, not as a Date.
        val dateStr = Constant.appSDF.format(date)
        storeShortage.notificationDate = dateStr
        realm.commitTransaction()
        realm.close()
    }
}
