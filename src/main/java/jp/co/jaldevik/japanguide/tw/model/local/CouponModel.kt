/*
 * Coupon record that Gson fills from JSON and Realm can store, with every field a non-null string
 * that defaults to empty. With no primary key, Realm keeps any number of rows that share the same
 * id. Serializable lets a coupon be passed whole between components.
 */
package jp.co.jaldevik.japanguide.tw.model.local

import com.google.gson.annotations.SerializedName

import io.realm.RealmObject

import java.io.Serializable

open class CouponModel : RealmObject(), Serializable {

    @SerializedName("conditions")
    var conditions: String = ""

    @SerializedName("content_status")
    var content_status: String = ""

    @SerializedName("delete_flg")
    var delete_flg: String = ""

    @SerializedName("description")
    var description: String = ""

    /**
     * Dates and counts such as end_date and number_times are kept as text, so comparing them needs
     * parsing first.
     */
    @SerializedName("end_date")
    var end_date: String = ""

    @SerializedName("hide_times")
    var hide_times: String = ""

    @SerializedName("id")
    var id: String = ""

    @SerializedName("image_id")
    var image_id: String = ""

    @SerializedName("ins_dt")
    var ins_dt: String = ""

    @SerializedName("number_times")
    var number_times: String = ""

    @SerializedName("scl_no")
    var scl_no: String = ""

    @SerializedName("start_date")
    var start_date: String = ""

    @SerializedName("thumbnail_file_id")
    var thumbnail_file_id: String = ""

    @SerializedName("title")
    var title: String = ""

    @SerializedName("uniqid")
    var uniqid: String = ""

    @SerializedName("upd_dt")
    var upd_dt: String = ""

    @SerializedName("viewing_rights")
    var viewing_rights: String = ""

}
