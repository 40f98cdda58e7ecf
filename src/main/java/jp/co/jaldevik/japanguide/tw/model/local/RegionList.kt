/*
 * A wrapper for a region list that Gson can read: @Expose and @SerializedName map each property to
 * a JSON key, and the private setters leave only deserialization to fill them.
 */
package jp.co.jaldevik.japanguide.tw.model.local

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import jp.co.jaldevik.japanguide.tw.model.BaseModel

class RegionList : BaseModel() {

    @Expose
    @SerializedName("database")
    var database: String? = null
        private set

    @Expose
    @SerializedName("name")
    var name: String? = null
        private set

    @Expose
    @SerializedName("type")
    var type: String? = null
        private set


    /**
     * Holds the region entries and stays null when the JSON has no data key.
     */
    @Expose
    @SerializedName("data")
    var data: ArrayList<RegionModel>? = null
        private set

}
