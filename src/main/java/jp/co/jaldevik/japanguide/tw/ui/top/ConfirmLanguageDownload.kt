/*
 * Second step after Yes in the language dialog. It clears the dialog flag and, when online, asks
 * once more before TopActivity.downloadZip starts. Offline it shows the shared no-connection
 * dialog instead.
 */
package jp.co.jaldevik.japanguide.tw.ui.top

import android.content.DialogInterface

import jp.co.jaldevik.japanguide.tw.R
import jp.co.jaldevik.japanguide.tw.utility.DialogHelper
import jp.co.jaldevik.japanguide.tw.utility.Utility

import org.jetbrains.anko.alert

class ConfirmLanguageDownload(private val parent: ChangeLanguageDialog) :
        (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        // Cleared first, so the flag is false even when the network check stops the download.
        parent.activity.mIsShowDialogLanguage = false
        val activity = parent.activity
        // Network is checked before asking here.
        if (Utility.isNetworkAvailable(activity)) {
            activity.alert(activity.getString(R.string.alert_open_weblink_content),
                    activity.getString(R.string.text_alert_download)) {
                // Only this button starts the download; No just dismisses and stores nothing, so
                // the choice can be offered again.
                positiveButton(activity.getString(R.string.text_yes)) {
                    activity.downloadZip()
                }
                negativeButton(activity.getString(R.string.text_no)) {  }
            }.show()
        } else {
            DialogHelper.showNoConnectionDialog(activity)
        }
    }
}
