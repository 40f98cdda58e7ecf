/*
 * A single region entry that Gson reads from JSON, holding an id, a code, an update stamp and the
 * name in several language variants. Each property is nullable with a private setter, so values
 * arrive only through deserialization, and a property stays null when its key is absent.
 */
package jp.co.jaldevik.japanguide.tw.model.local

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import jp.co.jaldevik.japanguide.tw.model.BaseModel

class RegionModel : BaseModel() {

    @Expose
    @SerializedName("id")
    var id: String? = null
        private set

    @Expose
    @SerializedName("name")
    var name: String? = null
        private set

    /**
     * Each language's name sits in its own property, and nothing here falls back to name when one
     * is missing.
     */
    @Expose
    @SerializedName("name_zhtw")
    var nameZhtw: String? = null
        private set

    @Expose
    @SerializedName("name_zhcn")
    var nameZhcn: String? = null
        private set

    @Expose
    @SerializedName("name_en")
    var nameEn: String? = null
        private set

    @Expose
    @SerializedName("name_ko")
    var nameKo: String? = null
        private set

    @Expose
    @SerializedName("name_tl")
    var nameTl: String? = null
        private set

    @Expose
    @SerializedName("code")
    var code: String? = null
        private set

    /**
     * Kept as the raw string; no date parsing happens in this class.
     */
    @Expose
    @SerializedName("upd_dt")
    var updDt: String? = null
        private set
}
