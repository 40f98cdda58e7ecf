/*
 * Shows the download prompt for a newly chosen language on TopActivity. It first sets
 * mIsShowDialogLanguage, which makes StartButtonClickListener open the main screen without
 * offering another download. Both the Yes and No paths clear that flag again.
 */
package jp.co.jaldevik.japanguide.tw.ui.top

import jp.co.jaldevik.japanguide.tw.R

import org.jetbrains.anko.alert

import kotlin.jvm.internal.Ref

/**
 * Asks whether to download the data for a pending language. savedLanguage holds the language in
 * use before the switch: yes goes on through ConfirmLanguageDownload, no through
 * RestoreSavedLanguage, both via ChangeLanguageDialogConfig.
 */
class ChangeLanguageDialog(val activity: TopActivity, val savedLanguage: Ref.ObjectRef<*>) : () -> Unit {
    override fun invoke() {
        activity.mIsShowDialogLanguage = true
        activity.alert(activity.getString(R.string.alert_download_new_data), null,
                ChangeLanguageDialogConfig(activity, savedLanguage)).show()
    }
}
