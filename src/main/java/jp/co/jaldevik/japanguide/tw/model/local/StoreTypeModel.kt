/*
 * Serializable store-type record; areaCode starts at -1, other fields empty or 0.
 */
package jp.co.jaldevik.japanguide.tw.model.local

import java.io.Serializable

class StoreTypeModel : Serializable {
    var code: String = ""
    var name: String = ""
    var mBackground: Int = 0
    var areaCode: Int = -1
    var cityCode: String = ""
}
