/*
 * Configures the Anko alert builder for a failed download by adding only an OK button. The title
 * and message come from whoever builds the alert.
 */
package jp.co.jaldevik.japanguide.tw.ui.top

import android.content.DialogInterface

import jp.co.jaldevik.japanguide.tw.R

import org.jetbrains.anko.AlertBuilder

class DownloadFailAlertConfig(private val activity: TopActivity) : (AlertBuilder<out DialogInterface>) -> Unit {
    override fun invoke(builder: AlertBuilder<out DialogInterface>) {
        // After a failed download, OK reopens the language choice instead of retrying.
        builder.positiveButton(R.string.ok) {
            activity.showDialogChangeLanguage()
        }
    }

}
