/*
 * Configures the update prompt so it cannot be cancelled. Its only button, labelled with the yes
 * string, calls openGooglePlay on the activity held by the given CheckVersionCallback.
 */
package jp.co.jaldevik.japanguide.tw.ui.splash

import android.content.DialogInterface

import jp.co.jaldevik.japanguide.tw.R

import org.jetbrains.anko.AlertBuilder

class UpdateAlertConfig(private val checkVersionCallback: CheckVersionCallback) : (AlertBuilder<out DialogInterface>) -> Unit {
    override fun invoke(builder: AlertBuilder<out DialogInterface>) {
        builder.isCancelable = false
        builder.positiveButton(checkVersionCallback.activity.getString(R.string.text_yes)) {
            checkVersionCallback.activity.openGooglePlay()
        }
    }
}
