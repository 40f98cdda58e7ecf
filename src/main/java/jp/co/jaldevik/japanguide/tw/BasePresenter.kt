/*
 * Keeps the context given to subscribe; isSubscribed is true once one has been set.
 */
package jp.co.jaldevik.japanguide.tw

import android.content.Context

open class BasePresenter {

    var mContext: Context? = null

    fun subscribe(context: Context) {
        mContext = context
    }

    fun isSubscribed(): Boolean {
        return mContext != null
    }
}
