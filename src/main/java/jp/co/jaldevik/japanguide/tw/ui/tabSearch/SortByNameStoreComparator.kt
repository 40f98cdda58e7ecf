/*
 * Example: "apple", "Banana" and a null name sort as null, apple, Banana, because lowercasing puts
 * b after a.
 */
package jp.co.jaldevik.japanguide.tw.ui.tabSearch

import java.util.Comparator
import jp.co.jaldevik.japanguide.tw.model.local.StoreShotageModel

/**
 * Case-insensitive A–Z by nameEn; stores with null nameEn sort first.
 */
internal class SortByNameStoreComparator : Comparator<StoreShotageModel> {
    override fun compare(o1: StoreShotageModel, o2: StoreShotageModel): Int {
        return compareValues(o1.nameEn?.toLowerCase(), o2.nameEn?.toLowerCase())
    }
}
