/*
 * Holds one store record that Gson fills from JSON keys named by the SerializedName annotations,
 * Realm stores, and the map clustering library places as a marker. The cluster methods read the
 * name, storeCode and coordinates. isValidGeoInfo decides whether a geo notification may be shown:
 * it needs a positive radius, a message and both coordinates, and it compares today's date,
 * formatted by Constant.appSDF, with notificationDate. A caller that shows the notification should
 * write notificationDate in that same format, or the once-per-day check never matches.
 */
package jp.co.jaldevik.japanguide.tw.model.local

import com.google.android.gms.maps.model.LatLng
import com.google.gson.annotations.SerializedName
import com.google.maps.android.clustering.ClusterItem

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

import java.io.Serializable
import java.util.Calendar

import jp.co.jaldevik.japanguide.tw.Constant

/**
 * Realm's primary key is storeCode, but equals compares storeId, so two objects with different
 * storeCode values and the same storeId count as equal.
 */
open class StoreModel(
    @SerializedName("store_id") var storeId: String = "",
    @PrimaryKey
    @SerializedName("store_code")
    var storeCode: String = "",
    @SerializedName("name") var name: String = "",
    @SerializedName("store_type") var storeType: String = "",
    @SerializedName("top_display") var topDisplay: Int = 0,
    @SerializedName("priority") var priority: Int? = null,
    @SerializedName("name_en") var nameEn: String? = null,
    @SerializedName("start_date") var startDate: String = "",
    @SerializedName("end_date") var endDate: String = "",
    @SerializedName("city_code") var cityCode: String? = null,
    @SerializedName("area_code") var areaCode: Int? = null,
    @SerializedName("category_id") var categoryId: Int = 0,
    @SerializedName("category_small") var categorySmall: String? = null,
    @SerializedName("store_detail") var storeDetail: String? = null,
    @SerializedName("description_web") var descriptionWeb: String? = null,
    informationNote: String? = null,
    @SerializedName("latitude") var latitude: Double? = null,
    @SerializedName("longitude") var longitude: Double? = null,
    @SerializedName("language") var language: String? = null,
    @SerializedName("url_worlwide") var urlWorlwide: String? = null,
    @SerializedName("url") var url: String? = null,
    @SerializedName("image_1") var image1: String? = null,
    @SerializedName("image_2") var image2: String? = null,
    @SerializedName("image_3") var image3: String? = null,
    @SerializedName("image_4") var image4: String? = null,
    @SerializedName("image_5") var image5: String? = null,
    @SerializedName("image_6") var image6: String? = null,
    @SerializedName("image_7") var image7: String? = null,
    @SerializedName("image_8") var image8: String? = null,
    @SerializedName("image_9") var image9: String? = null,
    @SerializedName("image_10") var image10: String? = null,
    @SerializedName("geo_radius") var geoRadius: Int? = null,
    @SerializedName("geo_title") var geoTitle: String? = null,
    @SerializedName("geo_message") var geoMessage: String? = null,
    @SerializedName("geo_type") var geoType: Int? = null,
    @SerializedName("coupon_info") var couponInfo: String? = null,
    @SerializedName("expire_date") var expireDate: String? = null,
    @SerializedName("coupon_label") var couponLabel: String? = null,
    @SerializedName("coupon_info_to_show") var couponInfoToShow: String? = null,
    @SerializedName("coupon_start_date") var couponStartDate: String? = null,
    @SerializedName("image_barcode") var imageBarcode: String? = null,
    @SerializedName("delete_flg") var deleteFlg: Int = 0,
    @SerializedName("notification_dt") var notificationDate: String = "",
    isBookmarked: Boolean = false
) : RealmObject(), Serializable, ClusterItem {

    // Not backed by any JSON key, so Gson leaves it false; only code that sets it after parsing
    // can make it true.
    var isHasCoupon: Boolean = false

    var storeHiddenFlg: Int = 0 // fixme 何のフラグか不明

    override fun equals(other: Any?): Boolean {
        // Only storeId is compared, so records that differ in every other field are still equal.
        return other is StoreModel && storeId == other.storeId
    }

    // The clustering library shows this as the marker's snippet, so the store code appears there
    // rather than a description.
    override fun getSnippet() = storeCode

    override fun getTitle() = name

    // Both coordinates must be non-null before the map asks for a position; a null latitude or
    // longitude throws NullPointerException here.
    override fun getPosition() = LatLng(latitude!!, longitude!!)

    fun isValidGeoInfo(): Boolean {
        // The elvis operator binds tighter than the comparison, so this reads (geoRadius ?: 0) <=
        // 0; for example, a geoRadius of 0 or -5 returns false.
        if (geoRadius == null || geoRadius ?: 0 <= 0 || geoMessage == null || latitude == null || longitude == null) {
            return false
        }
        val currentDateTime = Calendar.getInstance().time
        // The current time is formatted with the shared formatter, so the comparison only matches
        // when notificationDate was written with the same pattern.
        val todayString = Constant.appSDF.format(currentDateTime)
        val lastNotificationDateString = notificationDate
        // This is a plain string comparison: a notification date equal to today's formatted text
        // returns false, and any other value, including one in a different format, returns true.
        return todayString != lastNotificationDateString
    }
}
