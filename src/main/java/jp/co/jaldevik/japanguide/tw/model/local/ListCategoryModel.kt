/*
 * Wrapper for a JSON data array of categories; the private setter blocks assignment from outside
 * the class.
 */
package jp.co.jaldevik.japanguide.tw.model.local

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

class ListCategoryModel {

    @SerializedName("data")
    var mListCategory: ArrayList<CategoryModel>? = null
        private set
}
