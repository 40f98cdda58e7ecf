package jp.co.jaldevik.japanguide.tw.ui.top

import android.content.DialogInterface

import org.jetbrains.anko.AlertBuilder

class DownloadFailAlertConfig(private val activity: TopActivity) : (AlertBuilder<out DialogInterface>) -> Unit {
    override fun invoke(builder: AlertBuilder<out DialogInterface>) {
        // After a failed download, OK reopens the language choice instead of retrying.
        builder.positiveButton(jp.co.jaldevik.japanguide.tw.R.string.ok) {
            activity.showDialogChangeLanguage()
        }
    }

}
