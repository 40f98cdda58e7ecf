/*
 * Configures an alert builder with one positive button, labelled with the ok string, whose click
 * runs the empty DismissClickHandler.
 */
package jp.co.jaldevik.japanguide.tw.ui.splash

import android.content.DialogInterface

import jp.co.jaldevik.japanguide.tw.R

import org.jetbrains.anko.AlertBuilder

object OkAlertConfig : (AlertBuilder<out DialogInterface>) -> Unit {
    override fun invoke(builder: AlertBuilder<out DialogInterface>) {
        builder.positiveButton(R.string.ok, DismissClickHandler)
    }
}
