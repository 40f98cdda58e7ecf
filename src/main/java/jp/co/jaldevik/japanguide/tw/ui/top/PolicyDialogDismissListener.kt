/*
 * Runs when a dialog is dismissed and records KEY_SHOW_POLICY as true in DGSharedPreferences. It
 * ignores the dialog it is passed.
 */
package jp.co.jaldevik.japanguide.tw.ui.top

import android.content.DialogInterface

import jp.co.jaldevik.japanguide.tw.utility.DGSharedPreferences

object PolicyDialogDismissListener : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        // Only ever sets the flag to true; nothing in this listener clears it.
        DGSharedPreferences.setPreferences(DGSharedPreferences.KEY_SHOW_POLICY, true)
    }
}
