/*
 * Gson-mapped record of an app version entry, with keys such as os, version and update_type bound
 * to private nullable strings that have no accessors here, so Gson fills and reads them by
 * reflection.
 */
package jp.co.jaldevik.japanguide.tw.model.local

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class AppVersionModel {

    @SerializedName("delete_flg")
    @Expose
    private var deleteFlg: String? = null

    @SerializedName("ins_dt")
    @Expose
    private var insDt: String? = null

    @SerializedName("os")
    @Expose
    private var os: String? = null

    @SerializedName("upd_dt")
    @Expose
    private var updDt: String? = null

    @SerializedName("update_type")
    @Expose
    private var updateType: String? = null

    @SerializedName("version")
    @Expose
    private var version: String? = null

}
