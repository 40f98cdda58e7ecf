/*
 * Declares the city list's view and presenter roles. View adds nothing beyond BaseContract.View,
 * and the presenter exposes listing and per-region download.
 */
package jp.co.jaldevik.japanguide.tw.ui.citySelect

import jp.co.jaldevik.japanguide.tw.BaseContract
import jp.co.jaldevik.japanguide.tw.model.local.RegionModel

/**
 * Pairs the city (region) list view and its presenter through the base contracts.
 */
interface CityListContract {

    interface View : BaseContract.View<Presenter> {

    }

    interface Presenter : BaseContract.Presenter {
        fun showListCity()

        /**
         * Downloads the store and map data of the given region.
         */
        fun downloadFile(item: RegionModel)
    }
}
