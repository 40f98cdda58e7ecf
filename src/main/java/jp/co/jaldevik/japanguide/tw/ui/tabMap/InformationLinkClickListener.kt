/*
 * Builds an intent that opens WebviewActivity with a screen title and a URL ending in the saved
 * language code, then asks the user to confirm in an alert. Only the yes button starts the
 * activity and logs a page event to Firebase Analytics; the no button just closes the dialog.
 */
package jp.co.jaldevik.japanguide.tw.ui.tabMap

import android.content.Intent
import android.view.View

import jp.co.jaldevik.japanguide.tw.Constant
import jp.co.jaldevik.japanguide.tw.R
import jp.co.jaldevik.japanguide.tw.ui.tracking.FirebaseAnalyticsHelper
import jp.co.jaldevik.japanguide.tw.ui.webview.WebviewActivity
import jp.co.jaldevik.japanguide.tw.utility.Utility

import org.jetbrains.anko.alert

internal class InformationLinkClickListener(private val fragment: MapFragment): View.OnClickListener {
    override fun onClick(v: View?) {
        val intent = Intent(fragment.activity, WebviewActivity::class.java).apply {
            putExtra(Constant.KEY_SCREEN_NAME, fragment.getString(R.string.menu_notice))
            // fragment.context!! throws if the fragment is detached when the click arrives.
            putExtra(Constant.KEY_URL, "https://guide.example/application/webview/information/" + Utility.getSavedLanguageCode(fragment.context!!))
        }
        // With no activity, the safe calls skip both the alert and show, so the click does
        // nothing.
        fragment.activity?.alert(fragment.getString(R.string.alert_open_weblink_content), fragment.getString(R.string.alert_open_weblink)) {
            positiveButton(fragment.getString(R.string.text_yes)){
                fragment.startActivity(intent)
                FirebaseAnalyticsHelper.logEvent(
                    fragment.context!!,
                    FirebaseAnalyticsHelper.CATEGORY_PAGE,
                    "Flash News"
                )
            }
            negativeButton(fragment.getString(R.string.text_no)){}
        }?.show()
    }
}
