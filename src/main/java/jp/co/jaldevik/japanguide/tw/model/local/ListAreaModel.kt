/*
 * Wrapper whose JSON data array Gson turns into AreaModel entries; null if absent.
 */
package jp.co.jaldevik.japanguide.tw.model.local

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

class ListAreaModel {

    @SerializedName("data")
    var mListCategory: ArrayList<AreaModel>? = null
        private set
}
