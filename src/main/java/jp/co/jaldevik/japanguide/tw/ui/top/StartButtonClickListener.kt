/*
 * Decides what the top screen's start button does from KEY_DATA_IMPORTED, KEY_LANG_TEMP and
 * TopActivity.mIsShowDialogLanguage. Every path other than going to MainActivity shows the same
 * yes/no download alert, built twice. Only Yes with a working network calls
 * TopActivity.downloadZip, so declining or being offline leaves every preference as it was.
 * Changes to the download prompt have to be made in both branches.
 */
package jp.co.jaldevik.japanguide.tw.ui.top

import android.content.Intent
import android.view.View

import jp.co.jaldevik.japanguide.tw.R
import jp.co.jaldevik.japanguide.tw.ui.main.MainActivity
import jp.co.jaldevik.japanguide.tw.utility.DGSharedPreferences
import jp.co.jaldevik.japanguide.tw.utility.DialogHelper
import jp.co.jaldevik.japanguide.tw.utility.Utility

import org.jetbrains.anko.alert

class StartButtonClickListener(private val activity: TopActivity) : View.OnClickListener {
    /**
     * Opens the main screen once the data has been imported.
     * Otherwise, or while a downloaded language is still pending in [KEY_LANG_TEMP]
     * and the language dialog is not shown, asks whether to download the data.
     */
    override fun onClick(view: View?) {

        // When unset, these default to not imported and no pending language.
        val isUnzip = DGSharedPreferences.getPreferences(DGSharedPreferences.KEY_DATA_IMPORTED, false)
        val langTemp = DGSharedPreferences.getPreferences(DGSharedPreferences.KEY_LANG_TEMP, "")
        if (isUnzip) {
            // With the language dialog shown or nothing pending, no new download is offered.
            if (activity.mIsShowDialogLanguage || langTemp.isNullOrEmpty()) {
                // TopActivity is not finished here, so Back from MainActivity returns to it.
                activity.startActivity(Intent(activity, MainActivity::class.java))
            } else {
                // Reached only when data exists, a language is pending and no language dialog is
                // up: for example KEY_DATA_IMPORTED true and KEY_LANG_TEMP holding a language
                // code.
                activity.alert(activity.getString(R.string.alert_open_weblink_content),
                        activity.getString(R.string.text_alert_download)) {
                    positiveButton(activity.getString(R.string.text_yes)) {
                        // Network is checked only after the user agrees, so the question shows
                        // even offline.
                        if (Utility.isNetworkAvailable(activity)) {
                            activity.downloadZip()

                        } else {
                            DialogHelper.showNoConnectionDialog(activity)
                        }
                    }
                    // No only dismisses; nothing is stored, so the offer returns on the next
                    // click.
                    negativeButton(activity.getString(R.string.text_no)) {  }
                }.show()


            }
        } else {
            // Until data is imported, the main screen is never opened from here.
            activity.alert(activity.getString(R.string.alert_open_weblink_content),
                    activity.getString(R.string.text_alert_download)) {
                positiveButton(activity.getString(R.string.text_yes)) {
                    // Same check as in the imported branch: offline, Yes opens the no-connection
                    // dialog and nothing is downloaded.
                    if (Utility.isNetworkAvailable(activity)) {
                        activity.downloadZip()

                    } else {
                        DialogHelper.showNoConnectionDialog(activity)
                    }
                }

                negativeButton(activity.getString(R.string.text_no)) {  }
            }.show()
        }
    }
}
