/*
 * Clears the dialog flag, then wraps the config's activity and saved language in a fresh
 * ChangeLanguageDialog only to pass them on to RestoreSavedLanguage, which reads both.
 */
package jp.co.jaldevik.japanguide.tw.ui.top

import android.content.DialogInterface

/**
 * No in the language-change dialog: drops the pending language and restarts in the saved one.
 */
class ChangeLanguageNoHandler(private val config: ChangeLanguageDialogConfig) : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        config.topActivity.mIsShowDialogLanguage = false
        RestoreSavedLanguage(
                ChangeLanguageDialog(config.topActivity, config.savedLanguage)).invoke(dialog)
    }
}
