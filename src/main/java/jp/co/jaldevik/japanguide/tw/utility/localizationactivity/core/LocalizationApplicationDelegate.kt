/*
 * Keeps the chosen locale as a language tag in its own private preferences file and applies it in
 * two ways. wrap builds a new configuration context before a context is attached, while apply
 * changes an existing context's resources in place. LocalizationActivity uses wrap in
 * attachBaseContext and apply when the language changes.
 */
package jp.co.jaldevik.japanguide.tw.utility.localizationactivity.core

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/**
 * Applies the app locale saved by LocalizationActivity.setLanguage to the application's contexts.
 */
class LocalizationApplicationDelegate(application: Application) {

    fun attachBaseContext(context: Context): Context = wrap(context)

    /** The application context already carries the locale (attachBaseContext, setLanguage). */
    fun getApplicationContext(applicationContext: Context): Context = applicationContext

    fun onConfigurationChanged(context: Context) {
        // Re-applies the saved locale after a configuration change, which would otherwise bring
        // back the device locale; with nothing saved it does nothing.
        getLanguage(context)?.let { apply(context, it) }
    }

    companion object {
        private const val PREF_NAME = "localization"
        private const val KEY_LANGUAGE = "language"

        fun getLanguage(context: Context): Locale? {
            val tag = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getString(KEY_LANGUAGE, null) ?: return null
            return Locale.forLanguageTag(tag)
        }

        fun setLanguage(context: Context, locale: Locale) {
            // commit writes synchronously, so the tag is on disk before the recreate that
            // LocalizationActivity.setLanguage triggers.
            context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_LANGUAGE, locale.toLanguageTag()).commit()
        }

        /** A context whose configuration carries the saved locale, or the given one when none is saved. */
        fun wrap(context: Context): Context {
            val locale = getLanguage(context) ?: return context
            Locale.setDefault(locale)
            val configuration = Configuration(context.resources.configuration)
            configuration.setLocale(locale)
            return context.createConfigurationContext(configuration)
        }

        fun apply(context: Context, locale: Locale) {
            Locale.setDefault(locale)
            val configuration = context.resources.configuration
            configuration.setLocale(locale)
            context.resources.updateConfiguration(configuration, context.resources.displayMetrics)
        }
    }
}
