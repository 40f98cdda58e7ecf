/*
 * String keys for extras. The values differ from the names in case (DATA is "DATA", LAT is "lat"),
 * so the code that reads a key must use the same constant as the code that wrote it.
 */
package jp.co.jaldevik.japanguide.tw

object IntentKey {
    const val DATA = "DATA"
    const val CATEGORY = "CATEGORY"
    const val SCREEN_NAME = "SCREEN_NAME"
    const val SHOW_TOOLBAR = "show_toolbar"
    const val KEY_REQUESTING_LOCATION_UPDATES = "requesting_locaction_updates"
    const val STORE_ID = "STORE_ID"
    const val NOTICE_ID = "NOTICE_ID"
    const val STORE_CODE = "STORE_CODE"
    const val GEO_TYPE = "GEO_TYPE"
    const val FROM_PUSH = "is_from_push"
    const val COUPON_START_DATE = "coupon_start_date"
    const val COUPON_NAME = "coupon_name"
    const val POSITION = "position"
    const val LAT = "lat"
    const val LON = "lon"
}
