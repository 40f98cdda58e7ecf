/*
 * Wraps the config's activity and saved language in a ChangeLanguageDialog because
 * ConfirmLanguageDownload reads them through that parent. The dialog flag is cleared there, not
 * here.
 */
package jp.co.jaldevik.japanguide.tw.ui.top

import android.content.DialogInterface

/**
 * Yes in the language-change dialog: goes on to the download confirmation.
 */
class ChangeLanguageYesHandler(private val config: ChangeLanguageDialogConfig) : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        ConfirmLanguageDownload(
                ChangeLanguageDialog(config.topActivity, config.savedLanguage)).invoke(dialog)
    }
}
