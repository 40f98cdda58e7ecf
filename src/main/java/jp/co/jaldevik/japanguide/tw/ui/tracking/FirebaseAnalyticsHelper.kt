/*
 * Wraps Firebase Analytics in static helpers that log an event named by a category, with the
 * action and optional label as bundle parameters.
 */
package jp.co.jaldevik.japanguide.tw.ui.tracking

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

class FirebaseAnalyticsHelper {
    companion object {
        val CATEGORY_PAGE = "pages"
        val CATEGORY_CAMPAIN = "Campaign"
        val CATEGORY_UPDATE = "update"
        val CATEGORY_STORE = "store"
        val CATEGORY_COUPON = "coupon"
        val CATEGORY_LANG = "language"

        /**
         * Set only by initialize, which must run before any logEvent call; until then, reading it
         * throws UninitializedPropertyAccessException.
         */
        lateinit var mFirebaseAnalytics: FirebaseAnalytics

        fun initialize(context: Context){
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(context)
        }

        /**
         * Example: logEvent(CATEGORY_PAGE, "Tutorial") logs event "pages" with Action="Tutorial"
         * and no Label.
         */
        fun logEvent(category: String, action: String, label: String? = null) {
            val bundle = Bundle()
            bundle.putString("Action", action)
            // Label is added only when given, so events without a label carry just the Action
            // parameter.
            if (label != null) {
                bundle.putString("Label", label)
            }
            mFirebaseAnalytics.logEvent(category, bundle)
        }

        fun logEvent(context: Context, category: String, action: String, label: String? = null) {
            val bundle = Bundle()
            bundle.putString("Action", action)
            if (label != null) {
                bundle.putString("Label", label)
            }
            mFirebaseAnalytics.logEvent(category, bundle)
        }
    }
}
