/*
 * Each instance is built on a context wrapped with the saved locale, so resources resolve in that
 * language from the start. setLanguage stores a new locale and recreates the activity.
 * setDefaultLanguage applies a fallback only while nothing is stored.
 */
package jp.co.jaldevik.japanguide.tw.utility.localizationactivity.ui

import android.content.Context
import android.support.v7.app.AppCompatActivity
import jp.co.jaldevik.japanguide.tw.utility.Utility
import jp.co.jaldevik.japanguide.tw.utility.localizationactivity.core.LocalizationApplicationDelegate
import java.util.Locale

/**
 * An AppCompatActivity that shows itself in the saved app locale.
 */
open class LocalizationActivity : AppCompatActivity() {

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocalizationApplicationDelegate.wrap(newBase))
    }

    /** Saves the locale and re-creates the activity in it when it changes; callable from any thread. */
    fun setLanguage(locale: Locale) {
        if (locale == LocalizationApplicationDelegate.getLanguage(this)) return
        LocalizationApplicationDelegate.setLanguage(this, locale)
        // The application context is updated too, so strings fetched from it match before recreate
        // runs.
        LocalizationApplicationDelegate.apply(applicationContext, locale)
        runOnUiThread { recreate() }
    }

    /** Applies the locale only while none is saved. */
    fun setDefaultLanguage(language: String) {
        setDefaultLanguage(Utility.getLocale(language))
    }

    fun setDefaultLanguage(locale: Locale) {
        // The default is applied but not saved, so a later setLanguage still finds no stored
        // locale and goes ahead.
        if (LocalizationApplicationDelegate.getLanguage(this) == null) {
            LocalizationApplicationDelegate.apply(this, locale)
        }
    }
}
