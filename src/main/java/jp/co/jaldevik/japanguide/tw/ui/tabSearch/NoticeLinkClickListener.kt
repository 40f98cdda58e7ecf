/*
 * Shows a yes/no alert when the notice link is tapped. Only on yes does it start WebviewActivity
 * with the notice title and a URL ending in the saved language code, then log a page event.
 */
package jp.co.jaldevik.japanguide.tw.ui.tabSearch

import android.content.Intent
import android.view.View

import jp.co.jaldevik.japanguide.tw.Constant
import jp.co.jaldevik.japanguide.tw.R
import jp.co.jaldevik.japanguide.tw.ui.tracking.FirebaseAnalyticsHelper
import jp.co.jaldevik.japanguide.tw.ui.webview.WebviewActivity
import jp.co.jaldevik.japanguide.tw.utility.Utility

import org.jetbrains.anko.alert

class NoticeLinkClickListener(var fragment: SearchFragment) : View.OnClickListener {
    override fun onClick(view: View) {
        val intent2Webview = Intent(fragment.activity, WebviewActivity::class.java)
        intent2Webview.putExtra(Constant.KEY_SCREEN_NAME, fragment.getString(R.string.menu_notice))
        // The saved language code is the last path segment of the URL, so the page follows the
        // language the app has stored.
        intent2Webview.putExtra(Constant.KEY_URL, "https://web.service.example/application/webview/information/${Utility.getSavedLanguageCode(fragment.context!!)}")

        // If the fragment has no activity, no alert is built and the tap does nothing.
        fragment.activity?.alert(fragment.getString(R.string.alert_open_weblink_content), fragment.getString(R.string.alert_open_weblink)) {
            positiveButton(fragment.getString(R.string.text_yes)) {
                fragment.startActivity(intent2Webview)
                FirebaseAnalyticsHelper.logEvent(fragment.context!!, FirebaseAnalyticsHelper.CATEGORY_PAGE, "Flash News")
            }
            negativeButton(fragment.getString(R.string.text_no)) { }
        }?.show()
    }
}
