/*
 * Handles No in the language dialog by undoing the switch. It forgets the pending language, puts
 * back the language in use before the switch, and restarts TopActivity from a cleared task.
 */
package jp.co.jaldevik.japanguide.tw.ui.top

import android.content.DialogInterface
import android.content.Intent

import jp.co.jaldevik.japanguide.tw.utility.DGSharedPreferences
import jp.co.jaldevik.japanguide.tw.utility.Utility

class RestoreSavedLanguage(private val parent: ChangeLanguageDialog)
    : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        // Dropping the pending language makes the top button open the main screen when data is
        // imported.
        DGSharedPreferences.removePreferences(DGSharedPreferences.KEY_LANG_TEMP)
        val activity = parent.activity
        // Throws if no language was saved.
        val newLang: String = (parent.savedLanguage.element as String?)!!
        // Utility.getLocale turns the saved language string into the Locale that setLanguage
        // applies.
        activity.setLanguage(Utility.getLocale(newLang))

        // Clears the task so the top screen restarts in the new locale.
        activity.finishAffinity()
        val intent = Intent(activity,TopActivity::class.java)
        activity.startActivity(intent)
    }

}
