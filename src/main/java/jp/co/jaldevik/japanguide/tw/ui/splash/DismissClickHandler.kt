/*
 * An empty dialog-button click callback: invoking it does nothing with the dialog.
 */
package jp.co.jaldevik.japanguide.tw.ui.splash

import android.content.DialogInterface

object DismissClickHandler : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
    }
}
