/*
 * Hosts a single store-related screen chosen by the launching intent. onCreate reads a
 * "SCREEN_NAME" key and an optional serialized StoreModel under "DATA", then puts the fragment
 * matching that key into R.id.container, passing it the whole extras bundle. The map screen is the
 * exception: it is built from the parsed StoreModel instead. onActivityResult forwards the result
 * of a bookmark-location pick to that map fragment, but only when it is the last fragment
 * attached.
 */
package jp.co.jaldevik.japanguide.tw.ui.storeDetail

import android.content.Intent
import android.os.Bundle

import jp.co.jaldevik.japanguide.tw.BaseActivity
import jp.co.jaldevik.japanguide.tw.R
import jp.co.jaldevik.japanguide.tw.model.local.BookmarkLocationModel
import jp.co.jaldevik.japanguide.tw.model.local.StoreModel
import jp.co.jaldevik.japanguide.tw.ui.tabMap.MapFragment

class StoreDetailActivity : BaseActivity() {
    /**
     * Stays empty unless the intent carries "SCREEN_NAME"; while empty, onCreate adds no fragment
     * at all.
     */
    var mScreenName = ""
    /**
     * Parsed only when "DATA" is not a String; the map screen depends on it.
     */
    var mStoreModel: StoreModel? = null

    /**
     * Accepted values of the "SCREEN_NAME" extra; any other value leaves the container empty.
     */
    companion object {
        val SCREEN_TOP_DETAIL = "screen_top_detail"
        val SCREEN_INFORMATION = "screen_information"
        val SCREEN_STORE_DETAIL = "screen_store_detail"
        val SCREEN_STORE_PREFERENTIAL_CONTENT = "screen_preferential_content"
        val SCREEN_STORE_COUPON = "screen_store_coupon"
        val SCREEN_MAP = "screen_map"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_store_detail_layout)

        intent.apply {
            if (extras != null) {
                if (intent.hasExtra("SCREEN_NAME"))
                    mScreenName = intent.getStringExtra("SCREEN_NAME")
                // "DATA" can also arrive as a String, so the StoreModel cast is attempted only for
                // non-String values.
                if (intent.hasExtra("DATA") && intent.extras?.get("DATA") !is String)
                    mStoreModel = intent.getSerializableExtra("DATA") as StoreModel
            }
        }

        if (mScreenName.isNotEmpty()) {
            when (mScreenName) {
                SCREEN_TOP_DETAIL -> replace(R.id.container, ShopTopFragment.newInstance(intent.extras!!))
                SCREEN_INFORMATION -> replace(R.id.container, InformationFragment.newInstance(intent.extras!!))
                // Store detail opens the same fragment as the information screen.
                SCREEN_STORE_DETAIL -> replace(R.id.container, InformationFragment.newInstance(intent.extras!!))
                SCREEN_STORE_PREFERENTIAL_CONTENT -> replace(R.id.container, StorePreferentialContentFragment.newInstance(intent.extras!!))
                SCREEN_STORE_COUPON -> replace(R.id.container, StoreCouponFragment.newInstance(intent.extras!!))
                // Without a store model, no map is built and the activity goes back instead.
                SCREEN_MAP -> if (mStoreModel != null) replace(R.id.container, MapFragment.newInstance(mStoreModel!!)) else onBackPressed()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Result of choosing a bookmarked location for the map
        if (requestCode == MapFragment.GetBookmarkRequestCode) {
            // last() requires at least one attached fragment; the type checks below let only a
            // MapFragment react.
            val currentFragment = supportFragmentManager.fragments.last()
            if (resultCode == RESULT_OK) {
                if (data == null) return
                val bookmarkLocationModel = data.extras?.getSerializable("DATA") as BookmarkLocationModel
                if (currentFragment is MapFragment)
                    currentFragment.onSelectBookmarkLocation(bookmarkLocationModel)
            } else {
                // A cancelled or non-OK pick clears the map's bookmark selection.
                if (currentFragment is MapFragment)
                    currentFragment.onUnselectBookmarkLocation()
            }
        }
    }

    /**
     * Up is handled exactly like back; returning true reports it as handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
