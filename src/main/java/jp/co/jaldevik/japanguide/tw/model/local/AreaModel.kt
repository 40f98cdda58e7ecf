/*
 * Gson-mapped area and city entry that carries one city name per language key, each a nullable
 * string left null when its key is absent.
 */
package jp.co.jaldevik.japanguide.tw.model.local

import com.google.gson.annotations.SerializedName

class AreaModel {

    @SerializedName("area_code")
    var areaCode: String? = null
    @SerializedName("city_code")
    var cityCode: String? = null
    @SerializedName("city_name")
    var cityName: String? = null
    @SerializedName("city_name_en")
    var cityNameEn: String? = null
    @SerializedName("city_name_ko")
    var cityNameKo: String? = null
    @SerializedName("city_name_tl")
    var cityNameTl: String? = null
    @SerializedName("city_name_zhcn")
    var cityNameZhcn: String? = null
    @SerializedName("city_name_zhtw")
    var cityNameZhtw: String? = null

}
