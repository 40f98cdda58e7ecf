/*
 * Stores and reads the app's local data in the default Realm database, and reads category data
 * from a bundled JSON asset with Gson. Each database method opens its own Realm instance, runs one
 * query or one write transaction, and closes the instance again, so no Realm state is kept between
 * calls. Methods that return models return copies made with copyFromRealm, which stay usable after
 * the instance is closed. The save overloads empty a model's whole table before writing. append,
 * insertOrReplace and the update methods add or overwrite rows by primary key and leave other rows
 * in place.
 */
package jp.co.dalrilor.taskis.data.local

import android.content.Context
import com.google.gson.Gson
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmModel
import java.io.FileInputStream
import jp.co.jaldevik.japanguide.tw.Constant
import jp.co.jaldevik.japanguide.tw.model.local.BookmarkStoreIdModel
import jp.co.jaldevik.japanguide.tw.model.local.CategoryModel
import jp.co.jaldevik.japanguide.tw.model.local.ListCategoryModel
import jp.co.jaldevik.japanguide.tw.model.local.StoreModel
import jp.co.jaldevik.japanguide.tw.model.local.StoreShotageModel
import jp.co.jaldevik.japanguide.tw.utility.FileUtil
import jp.co.jaldevik.japanguide.tw.utility.Utility

object BaseLocal {

    /**
     * Deletes every row of T in one transaction. The helpers are inline with a reified T so that
     * T::class.java can name the table at the call site.
     */
    private inline fun <reified T: RealmModel> clear() {
        val realm = Realm.getDefaultInstance()
        realm.beginTransaction()
        realm.delete(T::class.java)
        realm.commitTransaction()
        realm.close()
    }

    /**
     * Writes each element with copyToRealmOrUpdate, so an element whose primary key already exists
     * replaces that row and other rows of T remain. T needs a primary key for this call. The whole
     * loop commits as one transaction.
     */
    private inline  fun <reified T: RealmModel> append(dataArray: Array<T>) {
        val realm = Realm.getDefaultInstance()
        realm.beginTransaction()

        for (data in dataArray) {
            realm.copyToRealmOrUpdate(data)
        }

        realm.commitTransaction()
        realm.close()
    }

    /**
     * Replaces the whole table: the delete and the copies share one transaction, so after commit T
     * holds just the copies of dataArray. An empty array leaves the table empty.
     */
    private inline fun <reified T: RealmModel> save(dataArray: Array<T>) {
        val realm = Realm.getDefaultInstance()
        realm.beginTransaction()
        realm.delete(T::class.java)
        dataArray.forEach { data ->
            realm.copyToRealm(data)
        }
        realm.commitTransaction()
        realm.close()
    }

    /**
     * Same replace-all pattern, but the rows are built inside the transaction from the JSON array
     * that createAllFromJson reads from the stream.
     */
    private inline fun <reified T: RealmModel> save(dataStream: FileInputStream) {
        val realm = Realm.getDefaultInstance()
        realm.beginTransaction()
        realm.delete(T::class.java)
        realm.createAllFromJson(T::class.java, dataStream)
        realm.commitTransaction()
        realm.close()
    }

    /**
     * RealmList variant of the array save. The elements are copied one by one after the table is
     * cleared.
     */
    private inline fun <reified T: RealmModel> save(dataArray: RealmList<T>) {
        val realm = Realm.getDefaultInstance()
        realm.beginTransaction()
        realm.delete(T::class.java)
        dataArray.forEach { data ->
            realm.copyToRealm(data)
        }
        realm.commitTransaction()
        realm.close()
    }

    /**
     * Keeps T as a single-row table: earlier rows are deleted and only data remains, which
     * loadSingle then reads back.
     */
    private inline  fun <reified T: RealmModel> save(data: T) {
        val realm = Realm.getDefaultInstance()
        realm.beginTransaction()
        realm.delete(T::class.java)
        realm.copyToRealm(data)
        realm.commitTransaction()
        realm.close()
    }

    /**
     * Upserts the whole list with one insertOrUpdate call and does not clear the table first.
     * Unlike append, it returns no managed objects.
     */
    private inline  fun <reified T: RealmModel> insertOrReplace(dataArray: ArrayList<T>) {
        val realm = Realm.getDefaultInstance()
        realm.beginTransaction()
        realm.insertOrUpdate(dataArray)
        realm.commitTransaction()
        realm.close()
    }

    // Visible (not deleted, not hidden) entries of store type "D"
    private inline  fun <reified T: RealmModel> loadTypeD(): Array<T> {
        val realm = Realm.getDefaultInstance()
        // The chained conditions are combined with AND, so a row must match all three.
        val dataArray = realm.where(T::class.java).equalTo("storeType", "D").equalTo("deleteFlg", 0).equalTo("storeHiddenFlg", 0).findAll()
        // The results are detached before close, because managed results become invalid once the
        // instance is closed.
        val dataList = realm.copyFromRealm(dataArray)
        realm.close()
        return dataList.toTypedArray()
    }

    /**
     * Returns every row of T as detached copies. An empty table gives an empty array.
     */
    private inline fun <reified T: RealmModel> load(): Array<T> {
        val realm = Realm.getDefaultInstance()
        val dataArray = realm.where(T::class.java).findAll()
        val dataList = realm.copyFromRealm(dataArray)
        realm.close()
        return dataList.toTypedArray()
    }

    /**
     * Same as load, but returns the List from copyFromRealm without converting it to an array.
     */
    private inline fun <reified T: RealmModel> loadList(): List<T> {
        val realm = Realm.getDefaultInstance()
        val dataArray = realm.where(T::class.java).findAll()
        val dataList = realm.copyFromRealm(dataArray)
        realm.close()
        return dataList
    }

    fun loadBookmarkStore(): List<StoreModel>? {
        val dataArray: List<StoreModel>?
        val realm = Realm.getDefaultInstance()
        val results = realm.where(StoreModel::class.java).equalTo("isBookmarked",true).findAll() ?: return null
        dataArray = realm.copyFromRealm(results)
        realm.close()
        return dataArray
    }

    fun loadListShortageStore(): Array<StoreShotageModel> {
        val realm = Realm.getDefaultInstance()
        // Short-form store rows whose delete and hidden flags are both 0. Unlike loadTypeD, there
        // is no store type filter.
        val dataArray = realm.where(StoreShotageModel::class.java).equalTo("deleteFlg",0).equalTo("storeHiddenFlg", 0).findAll()
        val dataList = realm.copyFromRealm(dataArray)
        realm.close()
        return dataList.toTypedArray()
    }

    private inline fun <reified T: RealmModel> loadSingle(): T? {
        val dataArray: T?
        val realm = Realm.getDefaultInstance()
        // findFirst gives the first row of T, or null when the table is empty. The copy is taken
        // before close so the caller gets a usable object.
        val realmResults = realm.where(T::class.java).findFirst()
        dataArray = if (realmResults != null) {
            realm.copyFromRealm(realmResults)
        } else
            null
        realm.close()
        return dataArray
    }

    // Stores with the same id whose start/end period contains the current date
    fun findDuplicateStore(data: StoreModel): MutableList<StoreModel>? {
        val realm = Realm.getDefaultInstance()
        val arrayList = ArrayList<StoreModel>()
        // Fetches all rows that share data.storeId, then copies them so the date check can run
        // after the instance is closed.
        val dataArray = realm.where(StoreModel::class.java).equalTo("storeId",data.storeId).findAll() ?: return null
        val dataList = realm.copyFromRealm(dataArray)
        realm.close()
        for (store in dataList) {
            val calStartCoupon = Constant.fullSdf.parse(store.startDate)
            val calEndCoupon = Constant.fullSdf.parse(store.endDate)
            // The current date must lie inside the period, counting both ends: it must compare >=
            // 0 with the start and <= 0 with the end. A store whose start equals the current date
            // therefore still counts.
            if (Utility.getCurrentDate().compareTo(calStartCoupon) >= 0 && Utility.getCurrentDate().compareTo(calEndCoupon) <= 0) {
                arrayList.add(store)
            }
        }
        return arrayList
    }

    fun findStoreByStoreCode(data: StoreModel): StoreModel? {
        val realm = Realm.getDefaultInstance()
        // When no row matches, the run block closes the instance before returning null, so the
        // instance is released on both paths.
        val dataArray = realm.where(StoreModel::class.java).equalTo("storeCode", data.storeCode).findFirst() ?: run { realm.close(); return null }
        val dataRealm = realm.copyFromRealm(dataArray)
        realm.close()
        return dataRealm
    }

    fun findStoreByStoreCode(mCode: String): StoreModel? {
        val realm = Realm.getDefaultInstance()
        val dataArray = realm.where(StoreModel::class.java).equalTo("storeCode", mCode).findFirst() ?: run { realm.close(); return null }
        val dataRealm = realm.copyFromRealm(dataArray)
        realm.close()
        return dataRealm
    }

    /**
     * Looks up by storeId instead of storeCode. When several rows share that id, only the first
     * one found is returned.
     */
    fun findStoreByStoreId(mCode: String): StoreModel? {
        val realm = Realm.getDefaultInstance()
        val dataArray = realm.where(StoreModel::class.java).equalTo("storeId", mCode).findFirst() ?: run { realm.close(); return null }
        val dataRealm = realm.copyFromRealm(dataArray)
        realm.close()
        return dataRealm
    }

    /**
     * All three fields must match. The coupon start date is compared as a string, so it must equal
     * the stored text exactly.
     */
    fun findStoreByIdAndCoupon(mCode: String,mCouponLabel: String,mCouponStartDate: String): StoreModel? {
        val realm = Realm.getDefaultInstance()
        val dataArray = realm.where(StoreModel::class.java)
                .equalTo("storeId", mCode)
                .equalTo("couponLabel",mCouponLabel)
                .equalTo("couponStartDate",mCouponStartDate)
                .findFirst() ?: run { realm.close(); return null }
        val dataRealm = realm.copyFromRealm(dataArray)
        realm.close()
        return dataRealm
    }

    fun updateStoreByStoreCode(data: StoreModel) {
        val realm = Realm.getDefaultInstance()
        realm
            .executeTransaction {
                it.where(StoreModel::class.java).equalTo("storeCode", data.storeCode).findFirst()
                // insertOrUpdate matches on the primary key of data and either overwrites that row
                // or adds a new one. executeTransaction commits when the block returns and cancels
                // the transaction if the block throws.
                it.insertOrUpdate(data)
            }
        realm.close()
    }

    fun updateMiniStoreByStoreCode(data: StoreShotageModel) {
        val realm = Realm.getDefaultInstance()
        realm
            .executeTransaction {
                it.where(StoreShotageModel::class.java).equalTo("storeCode", data.storeCode).findFirst()
                it.insertOrUpdate(data)
            }
        realm.close()
    }

    fun loadListCategory(context: Context): ListCategoryModel {
        // Category data comes from the bundled asset file rather than Realm, and Gson parses it
        // again on every call.
        val json = FileUtil.getAssetJsonData(context, "mt_category.json")
        return Gson().fromJson(json, ListCategoryModel::class.java)
    }

    fun loadMapCategory(context: Context): HashMap<String, CategoryModel>{
        val mapCategory = HashMap<String, CategoryModel>()
        val model = loadListCategory(context)
        // Indexes categories by id. Entries with a null id are skipped, a repeated id keeps the
        // last entry, and a null list gives an empty map.
        model.mListCategory?.forEach {
            if (it.id != null)
                mapCategory[it.id.orEmpty()] = it
        }
        return mapCategory
    }

    fun checkBookmark(mCode: String): Boolean {
        val realm = Realm.getDefaultInstance()
        // Returns true when a bookmark row with this storeId exists, and false when there is none.
        val dataArray = realm.where(BookmarkStoreIdModel::class.java).equalTo("storeId", mCode).findFirst() ?: run { realm.close(); return false }
        realm.copyFromRealm(dataArray)
        realm.close()
        return true
    }

    fun removeBookmark(mCode: String) {
        val realm = Realm.getDefaultInstance()
        realm.executeTransaction {
            // Only the first matching bookmark row is deleted. When none exists, the ?. call skips
            // the delete and nothing changes.
            val dataArray = it.where(BookmarkStoreIdModel::class.java).equalTo("storeId", mCode).findFirst()
            dataArray?.deleteFromRealm()
        }
        realm.close()
    }

    fun loadListBookmarkShortageStore(mListId: Array<String>): Array<StoreShotageModel> {
        val realm = Realm.getDefaultInstance()
        // `in` matches rows whose storeId equals any id in mListId, further limited to rows that
        // are neither deleted nor hidden.
        val dataArray = realm.where(StoreShotageModel::class.java).`in`("storeId",mListId).equalTo("deleteFlg",0).equalTo("storeHiddenFlg", 0).findAll()
        val dataList = realm.copyFromRealm(dataArray)
        realm.close()
        return dataList.toTypedArray()
    }
}
