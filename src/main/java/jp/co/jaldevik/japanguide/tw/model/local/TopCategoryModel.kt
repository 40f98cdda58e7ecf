/*
 * Serializable top-category record extending BaseModel; areaCode starts at -1, type, name and
 * cityCode empty.
 */
package jp.co.jaldevik.japanguide.tw.model.local

import java.io.Serializable

import jp.co.jaldevik.japanguide.tw.model.BaseModel

class TopCategoryModel : BaseModel(), Serializable {
    var type: String = ""
    var name: String = ""
    var areaCode: Int = -1
    var cityCode: String = ""
}
