/*
 * Filters and orders store lists for the search tab in two parallel forms: flat arrays of
 * StoreShotageModel, and groups (lists) of them where the first store stands for the whole group.
 * filterAndSort chains the area, type and category filters and then applies one of five sort
 * orders picked by sortPos. The single filter and sort methods can also be called on their own.
 * Several sorts reorder the passed array in place, and sortByName rewrites nameEn on the items, so
 * callers see those changes. Location order reads global GPS state from Constant, and
 * recommendation order compares dates parsed with Constant.dateSDF against
 * Utility.getCurrentDate().
 */
package jp.co.jaldevik.japanguide.tw.ui.tabSearch

import android.content.Context

import jp.co.jaldevik.japanguide.tw.BasePresenter
import jp.co.jaldevik.japanguide.tw.Constant
import jp.co.jaldevik.japanguide.tw.R
import jp.co.jaldevik.japanguide.tw.model.local.AreaModel
import jp.co.jaldevik.japanguide.tw.model.local.CategoryModel
import jp.co.jaldevik.japanguide.tw.model.local.StoreShotageGroupModel
import jp.co.jaldevik.japanguide.tw.model.local.StoreShotageModel
import jp.co.jaldevik.japanguide.tw.model.local.StoreTypeModel
import jp.co.jaldevik.japanguide.tw.utility.Utility

/**
 * Holds only the context, used to read the localized text_all label, and the view. It keeps no
 * list state between calls, so each method works only on its arguments and the shared values in
 * Constant.
 */
class SearchPresenter(private val context: Context, private val mView: SearchContract.View) : BasePresenter(), SearchContract.Presenter {

    /**
     * Registering with the view during construction lets the view call the presenter as soon as
     * the object exists.
     */
    init {
        mView.setPresenter(this)
    }

    /**
     * Keeps items whose cityCode equals the condition's cityCode, and returns an empty array when
     * none match. The code "00" overrides the match result and returns a copy of the whole input.
     * For example, five items with condition "00" give all five, even if no item carries that
     * code.
     */
    override fun filterArea(mCondition: AreaModel, mListData: Array<StoreShotageModel>): Array<StoreShotageModel> {
        var mList: Array<StoreShotageModel> = arrayOf()
        var listArea = ArrayList<StoreShotageModel>()

        for (item in mListData) {
            if (item.cityCode == mCondition.cityCode) {
                listArea.add(item)
            }
        }
        if (listArea.isNotEmpty()) {
            mList = listArea.toTypedArray()
        }
        if (mCondition.cityCode == "00") {
            mList = mListData.copyOf()
        }

        return mList
    }

    /**
     * Group form of the area filter: each group is judged by its first element, so every group
     * must be non-empty. The code "00" again returns all groups.
     */
    fun filterArea(mCondition: AreaModel, mListData: Array<List<StoreShotageModel>>): Array<StoreShotageGroupModel> {
        var mList: Array<StoreShotageGroupModel> = arrayOf()
        var listArea = ArrayList<StoreShotageGroupModel>()

        for (item in mListData) {
            if (item[0].cityCode == mCondition.cityCode) {
                listArea.add(item as StoreShotageGroupModel)
            }
        }
        if (listArea.isNotEmpty()) {
            mList = listArea.toTypedArray()
        }
        if (mCondition.cityCode == "00") {
            mList = mListData.map { it as StoreShotageGroupModel }.toTypedArray()
        }

        return mList
    }

    /**
     * Matches storeType against the condition's code. When the code equals the localized text_all
     * string, a copy of the whole input is returned instead, whatever matched.
     */
    override fun filterType(mCondition: StoreTypeModel, mListData: Array<StoreShotageModel>): Array<StoreShotageModel> {
        var mList: Array<StoreShotageModel> = arrayOf()
        var listType = ArrayList<StoreShotageModel>()

        for (item in mListData) {
            if (item.storeType == mCondition.code) {
                listType.add(item)
            }
        }
        if (listType.isNotEmpty()) {
            mList = listType.toTypedArray()
        }
        if (mCondition.code == context.getString(R.string.text_all)) {
            mList = mListData.copyOf()
        }

        return mList
    }

    /**
     * Group form of filterType, judged by the first store in each group's mStoreGroup; "all" again
     * returns a copy of every group.
     */
    fun filterType(mCondition: StoreTypeModel, mListData: Array<StoreShotageGroupModel>): Array<StoreShotageGroupModel> {
        var mList: Array<StoreShotageGroupModel> = arrayOf()
        var listType = ArrayList<StoreShotageGroupModel>()

        for (item in mListData) {
            if ((item.mStoreGroup)[0].storeType == mCondition.code) {
                listType.add(item)
            }
        }
        if (listType.isNotEmpty()) {
            mList = listType.toTypedArray()
        }
        if (mCondition.code == context.getString(R.string.text_all)) {
            mList = mListData.copyOf()
        }

        return mList
    }

    /**
     * Sorts the given array in place by nameEn and returns that same array, so the caller's array
     * is reordered; a null input returns null.
     */
    override fun sortByName(mListData: Array<StoreShotageModel>?): Array<StoreShotageModel>? {

        // Fall back to name when nameEn is empty
        mListData?.let {
            // This loop writes into the items themselves, so after the call every store that
            // lacked nameEn carries its name there for any later use too.
            for (store in it) {
                if (store.nameEn.isNullOrEmpty()) {
                    store.nameEn = store.name
                }
            }
        }

        // Arrays of zero or one item are returned unchanged.
        if (mListData != null && mListData.size > 1) {
            mListData.sortBy { it.nameEn }
        }
        return mListData
    }

    /**
     * Group form: copies the list to a new array before sorting, so the input list keeps its
     * order, though the first store of each group may still get its nameEn filled. Only that first
     * store is looked at.
     */
    fun sortByName(mListData: List<List<StoreShotageModel>>?): List<List<StoreShotageModel>>? {
        var mListDataArr = mListData?.toTypedArray()
        // Fall back to name when nameEn is empty
        mListDataArr?.let {
            for (it1 in it) {
                if (it1[0].nameEn.isNullOrEmpty()) {
                    it1[0].nameEn = it1[0].name
                }
            }
        }

        if (mListDataArr != null && mListDataArr.size > 1) {
            mListDataArr.sortBy { it[0].nameEn }
        }
        return mListDataArr?.toList()
    }

    /**
     * Puts the greatest publicDay value first and breaks ties by ascending storeId. Sorts the
     * input in place and returns it, or null for a null input.
     */
    override fun sortByPublicDayAndStoreId(mListData: Array<StoreShotageModel>?): Array<StoreShotageModel>? {
        var comparator1 = compareByDescending<StoreShotageModel> { it.publicDay }
        var comparator2 = comparator1.thenBy { it.storeId }
        mListData?.sortWith(comparator2)
        return mListData
    }

    /**
     * Group form ordered by each group's first store; the array is sorted in place and returned as
     * a list.
     */
    fun sortByPublicDayAndStoreId(mListData: Array<List<StoreShotageModel>>?): List<List<StoreShotageModel>>? {
        var comparator1 = compareByDescending<List<StoreShotageModel>> { it[0].publicDay }
        var comparator2 = comparator1.thenBy { it[0].storeId }
        mListData?.sortWith(comparator2)
        return mListData?.toList()

    }

    /**
     * Splits stores into those with a couponLabel and those without, and sorts each part the same
     * way. The result is the coupon part followed by the rest. With GPS on and both coordinates
     * set, each part is sorted by ascending distance; otherwise it is sorted by publicDay
     * descending. A null input yields an empty array, not null.
     */
    override fun sortByBenefitAndNearBy(mListData: Array<StoreShotageModel>?): Array<StoreShotageModel>? {
        var listNotNull = ArrayList<StoreShotageModel>()
        var listBlank = ArrayList<StoreShotageModel>()
        mListData?.let {
            for (it1 in mListData) {
                if (it1.couponLabel.isNullOrEmpty()) {
                    listBlank.add(it1)
                } else {
                    listNotNull.add(it1)
                }
            }
            if (listNotNull.isNotEmpty()) {
                if (Constant.GPS_ON && Constant.CURRENT_LAT != null && Constant.CURRENT_LON != null) {
                    var comparator1 = compareBy<StoreShotageModel> { it.distance }
                    listNotNull.sortWith(comparator1)
                } else {
                    var comparator1 = compareByDescending<StoreShotageModel> { it.publicDay }
                    listNotNull.sortWith(comparator1)
                }
            }

            if (listBlank.isNotEmpty()) {
                if (Constant.GPS_ON && Constant.CURRENT_LAT != null && Constant.CURRENT_LON != null) {
                    var comparator2 = compareBy<StoreShotageModel> { it.distance }
                    listBlank.sortWith(comparator2)
                } else {
                    var comparator2 = compareByDescending<StoreShotageModel> { it.publicDay }
                    listBlank.sortWith(comparator2)
                }
            }
        }

        // Example with GPS on: A (coupon, distance 2), B (no coupon, distance 1) and C (coupon,
        // distance 5) come out as A, C, B.
        listNotNull.addAll(listBlank)
        return listNotNull.toTypedArray()
    }

    /**
     * Group form hands the whole order to the CompareBenefitAndNearBy comparator, sorting the
     * array in place before returning it as a list.
     */
    fun sortByBenefitAndNearBy(mListData: Array<List<StoreShotageModel>>?): List<List<StoreShotageModel>>? {

        mListData?.let {
            it.sortWith(CompareBenefitAndNearBy)
        }
        return mListData?.toList()
    }

    /**
     * Orders stores in type blocks D, then C, then P, then N, each block in recommendation order
     * from sortOsusume; stores of any other type do not appear in the result. The input must be
     * non-null, because map!! throws otherwise.
     */
    override fun sortByType(mListData: Array<StoreShotageModel>?): Array<StoreShotageModel>? {
        var map = mListData?.groupBy { it.storeType }

        // Each of these receives the whole block for one type. A type with no stores keeps its
        // empty list and is skipped below.
        var list1: List<StoreShotageModel> = listOf()
        var list2: List<StoreShotageModel> = listOf()
        var list3: List<StoreShotageModel> = listOf()
        var list4: List<StoreShotageModel> = listOf()

        // 1.Type Group
        // 2.Osusume Order

        map!!.forEach { (k, v) ->
            if (v[0].storeType == "D") {
                list1 = v
            }
            if (v[0].storeType == "C") {
                list2 = v
            }
            if (v[0].storeType == "P") {
                list3 = v
            }
            if (v[0].storeType == "N") {
                list4 = v
            }

        }

        // Blocks are appended in fixed code order, so the output order does not depend on the
        // map's key order. Because groupBy keys by storeType, v[0].storeType always equals k.
        var listRes = ArrayList<StoreShotageModel>()

        if (list1.isNotEmpty()) {
            appendSortedArray(list1, listRes)
        }

        if (list2.isNotEmpty()) {
            appendSortedArray(list2, listRes)
        }

        if (list3.isNotEmpty()) {
            appendSortedArray(list3, listRes)
        }

        if (list4.isNotEmpty()) {
            appendSortedArray(list4, listRes)
        }

        return listRes.toTypedArray()
    }

    /**
     * Same D, C, P, N block order for groups, keyed by the first store of each group. Each block
     * is sorted by the group form of sortOsusume.
     */
    fun sortByType(mListData: Array<List<StoreShotageModel>>?): List<List<StoreShotageModel>>? {
        var map = mListData?.groupBy { it[0].storeType }

        var list1: List<List<StoreShotageModel>> = listOf()
        var list2: List<List<StoreShotageModel>> = listOf()
        var list3: List<List<StoreShotageModel>> = listOf()
        var list4: List<List<StoreShotageModel>> = listOf()

        // 1.Type Group
        // 2.Osusume Order

        map!!.forEach { (k, v) ->
            if (v[0][0].storeType == "D") {
                list1 = v
            }
            if (v[0][0].storeType == "C") {
                list2 = v
            }
            if (v[0][0].storeType == "P") {
                list3 = v
            }
            if (v[0][0].storeType == "N") {
                list4 = v
            }

        }

        var listRes = ArrayList<List<StoreShotageModel>>()
        if (list1.isNotEmpty()) {
            appendSortedGroupArray(list1 as ArrayList<List<StoreShotageModel>>?, listRes)
        }

        if (list2.isNotEmpty()) {
            appendSortedGroupArray(list2 as ArrayList<List<StoreShotageModel>>?, listRes)
        }

        if (list3.isNotEmpty()) {
            appendSortedGroupArray(list3 as ArrayList<List<StoreShotageModel>>?, listRes)
        }

        if (list4.isNotEmpty()) {
            appendSortedGroupArray(list4 as ArrayList<List<StoreShotageModel>>?, listRes)
        }

        return listRes
    }

    /**
     * Sorts one block on a copied array and appends it to mListRes. If sorting throws, for example
     * when a date string cannot be parsed, the stack trace is printed and that block adds nothing,
     * so the result simply lacks those stores.
     */
    fun appendSortedArray(mType: List<StoreShotageModel>?, mListRes: ArrayList<StoreShotageModel>) {
        if (mType != null) {
            try {
                var tempList = sortOsusume(mType.toTypedArray())
                if (tempList.isNotEmpty()) {
                    mListRes.addAll(tempList.toList())
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    /**
     * Group counterpart of appendSortedArray, with the same catch-and-skip handling.
     */
    fun appendSortedGroupArray(mType: ArrayList<List<StoreShotageModel>>?, mListRes: ArrayList<List<StoreShotageModel>>) {
        if (mType != null) {
            try {
                var tempList = sortOsusume(mType.toTypedArray())
                if (tempList.isNotEmpty()) {
                    mListRes.addAll(tempList.toList())
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    /**
     * Sorts the array in place by a five-key recommendation order and returns a new array holding
     * the same items in that order. An empty array is returned as it is.
     */
    fun sortOsusume(mListData: Array<StoreShotageModel>): Array<StoreShotageModel> {
        var arrayListRes = mListData

        if (arrayListRes.isNullOrEmpty()) {
            return arrayListRes
        }

        // Keys, in order: published stores (publicDay not after the current date) first; stores
        // with a couponLabel before stores without; stores whose expireDate is the current date or
        // later before the rest; higher numeric couponLabel first, with missing or non-numeric
        // labels last; then earlier publicDay. Example: two published stores with unexpired
        // coupons labelled "500" and "300" put "500" first, and a published store without a coupon
        // follows both.
        var comparator1 =
            compareByDescending<StoreShotageModel> { s -> Constant.dateSDF.parse(s.publicDay) <= Utility.getCurrentDate() }
                .thenBy(nullsLast(naturalOrder()))
                { s -> if (s.couponLabel.isNullOrEmpty()) null else 1 }
                .thenByDescending { s ->
                    s.expireDate != null && Constant.dateSDF.parse(s.expireDate).compareTo(Utility.getCurrentDate()) >= 0
                }
                .thenBy(nullsLast(reverseOrder())) { s -> s.couponLabel?.toIntOrNull() }
                .thenBy { s -> Constant.dateSDF.parse(s.publicDay) }

        arrayListRes.sortWith(comparator1)

        // Copying through an ArrayList gives the caller a separate array, although mListData has
        // already been reordered by sortWith.
        var arrayList1: ArrayList<StoreShotageModel> = arrayListOf()
        arrayList1.addAll(arrayListRes.toCollection(ArrayList()))
        arrayListRes = arrayList1.toTypedArray()

        return arrayListRes

    }

    /**
     * Group form uses the same keys on each group's first store, plus one step after the expiry
     * check: compareCoupon, which ranks groups by how many unexpired coupons they hold. Sorts and
     * returns the passed array itself.
     */
    fun sortOsusume(mListData: Array<List<StoreShotageModel>>): Array<List<StoreShotageModel>> {
        var arrayListRes = mListData

        if (mListData.isNullOrEmpty()) {
            return arrayListRes
        }

        var comparator1 =
            compareByDescending<List<StoreShotageModel>> { s -> Constant.dateSDF.parse(s[0].publicDay) <= Utility.getCurrentDate() }
                .thenBy(nullsLast(naturalOrder()))
                { s -> if (s[0].couponLabel.isNullOrEmpty()) null else 1 }
                .thenComparator { a, b -> compareCoupon(a, b) }
                .thenBy(nullsLast(reverseOrder())) { s -> s[0].couponLabel?.toIntOrNull() }
                .thenBy { s -> Constant.dateSDF.parse(s[0].publicDay) }
        arrayListRes.sortWith(comparator1)

        return arrayListRes
    }

    // Groups with more unexpired coupons come first
    fun compareCoupon(a: List<StoreShotageModel>, b: List<StoreShotageModel>): Int {
        // Counts stores whose parsed expireDate is the current date or later; a store with a null
        // expireDate is not counted.
        val couponA1 = a.filter { it.expireDate != null && Constant.dateSDF.parse(it.expireDate).compareTo(Utility.getCurrentDate()) >= 0 }.size
        val couponB1 = b.filter { it.expireDate != null && Constant.dateSDF.parse(it.expireDate).compareTo(Utility.getCurrentDate()) >= 0 }.size
        var c = couponA1 - couponB1
        // Negating the difference puts the larger count first. For example, a with 3 unexpired
        // coupons and b with 1 gives c = 2 and a result of -2, so a sorts before b.
        return -c
    }

    /**
     * Sorts in place by ascending distance only when GPS is on and both coordinates are set.
     * Otherwise it returns the input in its given order.
     */
    override fun sortNearBy(mListData: Array<StoreShotageModel>?): Array<StoreShotageModel>? {
        if (Constant.GPS_ON && Constant.CURRENT_LAT != null && Constant.CURRENT_LON != null) {
            mListData?.sortWith(compareBy<StoreShotageModel> { it.distance })
        }
        return mListData
    }

    /**
     * List form copies to an array first, so the input list is never reordered. The result is a
     * new list, or null for a null input.
     */
    override fun sortNearBy(mListData: List<List<StoreShotageModel>>?): List<List<StoreShotageModel>>? {
        var mListDataArr = mListData?.toTypedArray()
        if (Constant.GPS_ON && Constant.CURRENT_LAT != null && Constant.CURRENT_LON != null && mListDataArr != null) {
            mListDataArr.sortWith(compareBy<List<StoreShotageModel>> { it[0].distance })
        }
        return mListDataArr?.toList()
    }

    /**
     * Selects stores by category in four cases. A top-level category (null parentId) with sub
     * categories keeps stores whose categoryId matches any sub category id. A top-level category
     * without sub categories keeps every store for id "0", and otherwise only the exact id. A
     * child category keeps its sub category ids when its own id is empty, and otherwise the exact
     * id. No match gives an empty array.
     */
    override fun filterCategory(mCategory: CategoryModel, mListData: Array<StoreShotageModel>): Array<StoreShotageModel> {
        var mList: Array<StoreShotageModel> = arrayOf()
        var listCategory = ArrayList<StoreShotageModel>()

        if (mCategory.parentId == null) {
            val arrayCategoryId: List<Int?>
            val subCategory = mCategory.listSubCategory
            // listSubCategory must be non-null for a top-level category, since !! throws
            // otherwise. Ids are converted with toInt, which throws for non-numeric text.
            if (subCategory!!.isNotEmpty()) {
                // Example: sub categories with ids "3" and "7" give [3, 7], which keeps stores
                // with categoryId 3 or 7.
                arrayCategoryId = subCategory.map { it.id?.toInt() }
                if (!arrayCategoryId.isNullOrEmpty()) {
                    mListData.filter { item -> item.categoryId in arrayCategoryId }.let {
                        it.forEach { listCategory.add(it) }
                        if (listCategory.isNotEmpty()) {
                            mList = listCategory.toTypedArray()
                        }
                    }
                }
            } else {
                if (mCategory.id == "0") {
                    mList = mListData.copyOf()
                } else {
                    // A null id matches nothing: the let block is skipped and the elvis operator
                    // yields false.
                    mListData.filter { item -> mCategory.id?.let { item.categoryId == it.toInt() } ?: false }.let {
                        it.forEach { listCategory.add(it) }
                        if (listCategory.isNotEmpty()) {
                            mList = listCategory.toTypedArray()
                        }
                    }
                }

            }
        } else if (mCategory.parentId != null) {
            // For a child category, an empty or null id means the whole sub category list, which
            // must also be non-null here.
            if (mCategory.id.isNullOrEmpty()) {
                var id = mCategory.listSubCategory!!.map { it.id?.toInt() }
                if (!id.isNullOrEmpty()) {
                    mListData.filter { item -> item.categoryId in id }.let {
                        it.forEach { listCategory.add(it) }
                        if (listCategory.isNotEmpty()) {
                            mList = listCategory.toTypedArray()
                        }
                    }
                }
            } else {
                mListData.filter { item -> mCategory.id?.let { item.categoryId == it.toInt() } ?: false }.let {
                    it.forEach { listCategory.add(it) }
                    if (listCategory.isNotEmpty()) {
                        mList = listCategory.toTypedArray()
                    }
                }
            }
        }
        return mList
    }

    /**
     * List form with the same four cases, judged by each group's first store. Unlike the array
     * form, id "0" returns the passed list itself rather than a copy, and matches come back in the
     * working ArrayList.
     */
    fun filterCategory(mCategory: CategoryModel, mListData: List<List<StoreShotageModel>>): List<List<StoreShotageModel>> {
        var mList: List<List<StoreShotageModel>> = arrayListOf()
        var listCategory = ArrayList<List<StoreShotageModel>>()

        if (mCategory.parentId == null) {
            val arrayCategoryId: List<Int?>
            val subCategory = mCategory.listSubCategory
            if (subCategory!!.isNotEmpty()) {
                arrayCategoryId = subCategory.map { it.id?.toInt() }
                if (!arrayCategoryId.isNullOrEmpty()) {
                    mListData.filter { item -> item[0].categoryId in arrayCategoryId }.let {
                        it.forEach { listCategory.add(it) }
                        if (listCategory.isNotEmpty()) {
                            mList = listCategory
                        }
                    }
                }
            } else {
                if (mCategory.id == "0") {
                    mList = mListData
                } else {
                    mListData.filter { item -> mCategory.id?.let { item[0].categoryId == it.toInt() } ?: false }.let {
                        it.forEach { listCategory.add(it) }
                        if (listCategory.isNotEmpty()) {
                            mList = listCategory
                        }
                    }
                }

            }
        } else if (mCategory.parentId != null) {
            if (mCategory.id.isNullOrEmpty()) {
                var id = mCategory.listSubCategory!!.map { it.id?.toInt() }
                if (!id.isNullOrEmpty()) {
                    mListData.filter { item -> item[0].categoryId in id }.let {
                        it.forEach { listCategory.add(it) }
                        if (listCategory.isNotEmpty()) {
                            mList = listCategory
                        }
                    }
                }
            } else {
                mListData.filter { item -> mCategory.id?.let { item[0].categoryId == it.toInt() } ?: false }.let {
                    it.forEach { listCategory.add(it) }
                    if (listCategory.isNotEmpty()) {
                        mList = listCategory
                    }
                }
            }
        }
        return mList
    }

    /**
     * Runs the whole search: area filter, then type filter, then the optional category filter,
     * then one sort chosen by sortPos. Each later step runs only while the list is non-empty. An
     * empty result is returned as an empty array, never null.
     */
    override fun filterAndSort(
        areaModel: AreaModel, typeModel: StoreTypeModel,
        categoryModel: CategoryModel?, sortPos: Int, mListData: Array<StoreShotageModel>?
    ): Array<StoreShotageModel>? {
        var mList = arrayListOf<StoreShotageModel>()

        //Based on Area (City Code)
        if (!areaModel.cityCode.equals("00")) {
            // For a specific city, a null input leaves the working list empty.
            mListData?.filter { it.cityCode == areaModel.cityCode }?.let { list: List<StoreShotageModel> -> ArrayList(list) }?.let { mList = it }

        } else if (areaModel.cityCode.equals("00")) {
            // For "00" the input must be non-null, because !! throws otherwise.
            mList = mListData!!.toCollection(ArrayList())
        }
        //Based on Type (Type code or area code and city code)
        if (typeModel.code != context.getString(R.string.text_all) && mList.isNotEmpty()) {
            // type stays null when the code is empty and the area/city pair does not match; the
            // list then passes through unfiltered.
            var type: List<StoreShotageModel>? = null

            //set type list follow code or area code
            if (!typeModel.code.isNullOrEmpty()) {
                type = mList.filter { it.storeType == typeModel.code }
            } else if ((typeModel.areaCode ?: 0) == 9 && (typeModel.cityCode ?: "") == "48") {
                // Without a type code, a condition with areaCode 9 and cityCode "48" keeps stores
                // having that same pair. Null values on the condition become 0 and an empty
                // string, so such a condition does not take this branch.
                type = mList.filter { it.areaCode != null && it.areaCode!! == 9 && (it.cityCode ?: "") == "48" }
            }
            type?.let {
                mList = ArrayList(it)
            }
        }

        //Based on Category
        categoryModel?.let { category ->
            if (mList.isNotEmpty()) {
                // Calls the array form of filterCategory and turns its result back into the
                // working list.
                mList = filterCategory(category, mList.toTypedArray()).toCollection(ArrayList())
            }
        }

        //Based on Sort
        if (mList.isNotEmpty()) {
            // sortPos 0 sorts by name, 1 by newest publicDay, 2 puts coupons first and then orders
            // by distance or date, and 3 groups by type; any other value sorts nearest first.
            // Example: sortPos 7 falls through to sortNearBy, which leaves the order unchanged
            // when GPS is off.
            val arrayList = when (sortPos) {
                0 -> {
                    sortByName(mList.toTypedArray())
                }
                1 -> {
                    sortByPublicDayAndStoreId(mList.toTypedArray())
                }
                2 -> {
                    sortByBenefitAndNearBy(mList.toTypedArray())
                }
                3 -> {
                    sortByType(mList.toTypedArray())
                }
                else -> {
                    sortNearBy(mList.toTypedArray())
                }
            }
            // Each sort called here returns a non-null array for non-null input, so the sorted
            // order replaces the filtered one.
            arrayList?.let {
                mList = it.toCollection(ArrayList())
            }
        }

        return mList.toTypedArray()
    }

    /**
     * Group version of the same pipeline. Every filter and sort reads each group's first store, so
     * groups must be non-empty. sortByName and sortNearBy take the list directly and copy it
     * before sorting, while the other sorts work on a fresh array.
     */
    override fun filterAndSort(
        areaModel: AreaModel, typeModel: StoreTypeModel,
        categoryModel: CategoryModel?, sortPos: Int, mListData: Array<List<StoreShotageModel>>?
    ): Array<List<StoreShotageModel>>? {
        var mList = arrayListOf<List<StoreShotageModel>>()

        //Based on Area (City Code)
        if (!areaModel.cityCode.equals("00")) {
            mListData?.filter { it[0].cityCode == areaModel.cityCode }?.let { list -> ArrayList(list) }?.let { mList = it }

        } else if (areaModel.cityCode.equals("00")) {
            // As in the flat form, "00" needs a non-null input because of !!.
            mList = mListData!!.toCollection(ArrayList())
        }
        //Based on Type (Type code or area code and city code)
        if (typeModel.code != context.getString(R.string.text_all) && mList.isNotEmpty()) {
            var type: List<List<StoreShotageModel>>? = null

            //set type list follow code or area code
            if (!typeModel.code.isNullOrEmpty()) {
                type = mList.filter { it[0].storeType == typeModel.code }
            } else if ((typeModel.areaCode ?: 0) == 9 && (typeModel.cityCode ?: "") == "48") {
                type = mList.filter { it[0].areaCode != null && it[0].areaCode!! == 9 && (it[0].cityCode ?: "") == "48" }
            }
            type?.let {
                mList = ArrayList(it)
            }
        }

        //Based on Category
        categoryModel?.let { category ->
            if (mList.isNotEmpty()) {
                // Uses the list form of filterCategory, which may return the working list itself.
                mList = filterCategory(category, mList).toCollection(ArrayList())
            }
        }

        //Based on Sort
        if (mList.isNotEmpty()) {
            val arrayList = when (sortPos) {
                0 -> {
                    sortByName(mList)
                }
                1 -> {
                    sortByPublicDayAndStoreId(mList.toTypedArray())
                }
                2 -> {
                    sortByBenefitAndNearBy(mList.toTypedArray())
                }
                3 -> {
                    sortByType(mList.toTypedArray())
                }
                else -> {
                    sortNearBy(mList)
                }
            }
            // ArrayList(it) copies whichever list the sort returned into a fresh working list.
            arrayList?.let {
                mList = ArrayList(it)
            }
        }

        return mList.toTypedArray()
    }


    /**
     * No setup or teardown is needed: the presenter holds nothing beyond its constructor
     * arguments.
     */
    override fun start() {
    }

    override fun stop() {
    }
}
