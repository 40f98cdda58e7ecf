/*
 * Holds one store record as a Realm object that also acts as a map ClusterItem positioned at its
 * latitude and longitude. The constructor copies snake_case arguments into the fields, all
 * defaulted so a no-argument call is possible. storeCode is the primary key, yet equality uses
 * storeId. Derived members choose a display name, measure distance from Constant.CURRENT_LAT/LON
 * and decide whether a geo notification applies today.
 */
package jp.co.jaldevik.japanguide.tw.model.local

import android.location.Location
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.clustering.ClusterItem

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

import java.util.Calendar

import jp.co.jaldevik.japanguide.tw.Constant

/**
 * Open so Realm can generate its subclass for persistence.
 */
open class StoreShotageModel : RealmObject, ClusterItem {
    var areaCode: Int? = null
    var categoryId: Int = 0
    var categorySmall: String? = null
    var cityCode: String? = null
    var couponLabel: String? = null
    var couponStartDate: String? = null
    var deleteFlg: Int = 0
    var endDate: String
    /**
     * Parsed with Constant.dateSDF when groups are ordered, so it must match that pattern.
     */
    var expireDate: String? = null
    var geoMessage: String? = null
    var geoRadius: Int? = null
    var geoTitle: String? = null
    var geoType: Int? = null
    var image1: String? = null
    var isHasCoupon: Boolean = false
    var latitude: Double? = null
    var longitude: Double? = null
    var name: String
    var nameEn: String? = null
    /**
     * Compared with today's date formatted by Constant.appSDF in isValidGeoInfo.
     */
    var notificationDate: String
    var priority: Int? = null
    var startDate: String
    @PrimaryKey
    var storeCode: String
    var storeDetail: String? = null
    var storeHiddenFlg: Int = 0
    var storeId: String
    var storeType: String
    var topDisplay: Int = 0

    /**
     * isHasCoupon is not a parameter and keeps its false default.
     */
    constructor(store_id: String = "", store_code: String = "", name: String = "",
                store_type: String = "", top_display: Int = 0,
                priority: Int? = null, name_en: String? = null,
                start_date: String = "", end_date: String = "",
                city_code: String? = null, area_code: Int? = null, category_id: Int = 0,
                category_small: String? = null,
                store_detail: String? = null,
                latitude: Double? = null, longitude: Double? = null, image_1: String? = null,
                expire_date: String? = null,
                coupon_label: String? = null,
                coupon_start_date: String? = null,
                delete_flg: Int = 0,
                store_hidden_flg: Int = 0,
                notification_dt: String = "",
                geo_radius: Int? = null, geo_message: String? = null, geo_type: Int? = null, geo_title: String? = null) :
            super() {
        this.storeId = store_id
        this.storeCode = store_code
        this.notificationDate = notification_dt
        this.name = name
        this.storeType = store_type
        this.topDisplay = top_display
        this.priority = priority
        this.nameEn = name_en
        this.startDate = start_date
        this.endDate = end_date
        this.cityCode = city_code
        this.areaCode = area_code
        this.categoryId = category_id
        this.categorySmall = category_small
        this.storeDetail = store_detail
        this.latitude = latitude
        this.longitude = longitude
        this.geoRadius = geo_radius
        this.geoMessage = geo_message
        this.geoType = geo_type
        this.image1 = image_1
        this.expireDate = expire_date
        this.couponLabel = coupon_label
        this.couponStartDate = coupon_start_date
        this.deleteFlg = delete_flg
        this.storeHiddenFlg = store_hidden_flg
        this.geoTitle = geo_title
    }

    fun getStoreName(): String {
        // Example: nameEn "" or null returns name; nameEn "Shop" returns "Shop".
        return if (nameEn == null || nameEn!!.isEmpty()) name else nameEn!!
    }

    /** The day the store is published: its start date. */
    val publicDay: String
        get() = startDate

    /** Metres from Constant.CURRENT_LAT/LON; a missing coordinate falls back to the current one. */
    val distance: Float
        get() = Location("").apply {
            // A store lacking a coordinate shares the current point and measures 0 m; both paths
            // need CURRENT_LAT/LON non-null or the !! throws.
            latitude = this@StoreShotageModel.latitude ?: Constant.CURRENT_LAT!!
            longitude = this@StoreShotageModel.longitude ?: Constant.CURRENT_LON!!
        }.distanceTo(Location("").apply {
            latitude = Constant.CURRENT_LAT!!
            longitude = Constant.CURRENT_LON!!
        })

    fun isRecommend(): Boolean {
        // Only storeType "D" counts as recommended.
        return storeType == "D"
    }

    override fun equals(other: Any?): Boolean {
        // Two records with different storeCode but equal storeId are equal.
        return other is StoreShotageModel && storeId == other.storeId
    }

    override fun getPosition(): LatLng {
        // Both coordinates must be set; a null latitude or longitude throws here.
        return LatLng(latitude!!, longitude!!)
    }

    override fun getTitle(): String {
        // Cluster items expose no title or snippet text.
        return ""
    }

    override fun getSnippet(): String {
        return ""
    }

    fun isValidGeoInfo(): Boolean {
        // Requires a positive radius, a message and both coordinates; any missing piece returns
        // false.
        if (geoRadius != null && geoRadius!! > 0 && geoMessage != null && latitude != null && longitude != null) {
            val today = Calendar.getInstance().time
            // Example: if notificationDate equals today formatted with Constant.appSDF, the result
            // is false; a different date string makes it true.
            return Constant.appSDF.format(today) != notificationDate
        }
        return false
    }
}
