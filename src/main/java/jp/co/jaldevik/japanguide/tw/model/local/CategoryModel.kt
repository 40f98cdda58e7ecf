/*
 * Gson-mapped category with per-language names, a parent_id value and a child list, made
 * Serializable so it can be passed whole.
 */
package jp.co.jaldevik.japanguide.tw.model.local

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.Serializable

class CategoryModel : Serializable {

    @SerializedName("delete_flg")
    @Expose
    var deleteFlg: String? = null
    @SerializedName("id")
    @Expose
    var id: String? = null
    @SerializedName("ins_dt")
    @Expose
    var insDt: String? = null
    /**
     * Not bound to any JSON key; it holds selection state and starts false.
     */
    var isSelected: Boolean = false
    @SerializedName("name")
    @Expose
    var name: String? = null
    @SerializedName("name_en")
    @Expose
    var nameEn: String? = null
    @SerializedName("name_ko")
    @Expose
    var nameKo: String? = null
    @SerializedName("name_tl")
    @Expose
    var nameTl: String? = null
    @SerializedName("name_zhcn")
    @Expose
    var nameZhcn: String? = null
    @SerializedName("name_zhtw")
    @Expose
    var nameZhtw: String? = null
    @SerializedName("parent_id")
    @Expose
    var parentId: String? = null
    var listSubCategory: MutableList<CategoryModel>? = ArrayList()

}
