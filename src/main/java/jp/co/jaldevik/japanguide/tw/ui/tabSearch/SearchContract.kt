/*
 * Declares the MVP pair for the search tab: an empty View bound to its Presenter, and a Presenter
 * that filters store lists by area, type and category and sorts them. filterAndSort and sortNearBy
 * each come in two forms, one for flat arrays of stores and one for groups of stores, the shape
 * that CompareBenefitAndNearBy compares.
 */
package jp.co.jaldevik.japanguide.tw.ui.tabSearch

import jp.co.jaldevik.japanguide.tw.BaseContract
import jp.co.jaldevik.japanguide.tw.model.local.AreaModel
import jp.co.jaldevik.japanguide.tw.model.local.CategoryModel
import jp.co.jaldevik.japanguide.tw.model.local.StoreShotageModel
import jp.co.jaldevik.japanguide.tw.model.local.StoreTypeModel

interface SearchContract {
    
    interface View : BaseContract.View<Presenter> {
    }
    
    interface Presenter : BaseContract.Presenter {
        
        /**
         * categoryModel is nullable, unlike the area and type models. The input array may be null,
         * and the result is nullable as well.
         */
        fun filterAndSort(
            areaModel: AreaModel,
            typeModel: StoreTypeModel,
            categoryModel: CategoryModel?,
            sortPos: Int,
            mListData: Array<StoreShotageModel>?
        ): Array<StoreShotageModel>?
        
        fun filterAndSort(
            areaModel: AreaModel,
            typeModel: StoreTypeModel,
            categoryModel: CategoryModel?,
            sortPos: Int,
            mListData: Array<List<StoreShotageModel>>?
        ): Array<List<StoreShotageModel>>?
        
        fun filterArea(mCondition: AreaModel, mListData: Array<StoreShotageModel>): Array<StoreShotageModel>
        
        /**
         * Each filter takes a non-null array and returns a non-null one, unlike the sorts, whose
         * input and result are nullable.
         */
        fun filterCategory(mCategory: CategoryModel, mListData: Array<StoreShotageModel>): Array<StoreShotageModel>
        
        fun filterType(mCondition: StoreTypeModel, mListData: Array<StoreShotageModel>): Array<StoreShotageModel>
        
        fun sortNearBy(mListData: Array<StoreShotageModel>?): Array<StoreShotageModel>?
        
        fun sortByName(mListData: Array<StoreShotageModel>?): Array<StoreShotageModel>?
        
        fun sortByType(mListData: Array<StoreShotageModel>?): Array<StoreShotageModel>?
        
        fun sortByPublicDayAndStoreId(mListData: Array<StoreShotageModel>?): Array<StoreShotageModel>?
        
        fun sortByBenefitAndNearBy(mListData: Array<StoreShotageModel>?): Array<StoreShotageModel>?
        
        fun sortNearBy(mListData: List<List<StoreShotageModel>>?): List<List<StoreShotageModel>>?
    }
    
}
