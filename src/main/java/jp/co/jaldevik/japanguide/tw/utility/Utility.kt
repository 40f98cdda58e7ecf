/*
 * Collects stateless helpers in a companion object for network checks, screen measurements,
 * keyboard hiding, date reformatting and, mostly, app language handling. Language codes move
 * through a fixed path: getDeviceLanguage narrows the system locale to one of the codes in
 * mArrayLanguage, the code saved under DGSharedPreferences.KEY_LANG feeds the is* checks and the
 * converters, and getLocale, setApplicationLanguage, updateResources and wrap turn a code into a
 * Locale applied to resources. The shared state is mArrayLanguage, the stored preference and the
 * process-wide default locale, which updateResources and wrap change and which later lowercase
 * calls here read.
 */
package jp.co.jaldevik.japanguide.tw.utility

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.net.ConnectivityManager
import android.os.Build
import android.os.LocaleList
import android.text.Html
import android.util.DisplayMetrics
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import jp.co.jaldevik.japanguide.tw.Constant
import jp.co.jaldevik.japanguide.tw.R

class Utility {
    companion object {

        /**
         * Whitelist used by getDeviceLanguage: any resolved code not found here is replaced with
         * "en"; since this is a var, reassigning it changes which device languages survive.
         */
        var mArrayLanguage: List<String> = listOf(
            Locale.ENGLISH.toString(),
            Locale.SIMPLIFIED_CHINESE.toString(),
            Locale.TRADITIONAL_CHINESE.toString(),
            Locale.KOREAN.toString(),
            Constant.APP_THAI_LANG
        )

        @SuppressLint("MissingPermission")
        fun isNetworkAvailable(context: Context): Boolean {
            // Stays false when the service is not a ConnectivityManager or there is no active
            // network, so callers never see null.
            var isConnected = false
            val mConnection = context.getSystemService(Context.CONNECTIVITY_SERVICE)
            if (mConnection is ConnectivityManager) {
                val networkInfo = mConnection.activeNetworkInfo
                if (networkInfo != null) {
                    isConnected = networkInfo.isConnected
                }
            }
            return isConnected
        }

        fun getToolbarHeight(context: Context): Int {
            // Resolves the theme's actionBarSize to pixels; getDimension's 0f default makes the
            // result 0 when the attribute is unset, and recycle must come after the read because
            // the array is invalid afterwards.
            val styledAttributes =
                context.theme.obtainStyledAttributes(intArrayOf(R.attr.actionBarSize))
            val toolbarHeight =
                styledAttributes.getDimension(0, 0f).toInt()
            styledAttributes.recycle()
            return toolbarHeight
        }

        fun hideInputKeyboard(mActivity: Activity) {
            val imm = mActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // Without a focused view there is no keyboard to dismiss, so the call is skipped; the
            // decor view token is used rather than the focused view's token.
            if (mActivity.currentFocus != null) {
                imm.hideSoftInputFromWindow(
                    mActivity.window
                        .decorView.windowToken, InputMethodManager.HIDE_NOT_ALWAYS
                )
            }
        }

        fun dp2px(context: Context, dp: Int): Int {
            val manager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val outMetrics = DisplayMetrics()
            manager.defaultDisplay.getMetrics(outMetrics)
            // Adding 0.5 before truncation rounds to nearest for non-negative input, e.g. dp 3 at
            // density 1.5 gives 4.5 + 0.5 = 5.0, so 5 rather than 4.
            return (dp * outMetrics.density + 0.5f).toInt()
        }

        fun getVersionName(context: Context): String {
            val mPackageManager = context.packageManager
            // Queries this app's own package with flags 0; getPackageInfo throws
            // NameNotFoundException if the name is not installed.
            val info = mPackageManager.getPackageInfo(context.packageName, 0)
            return info.versionName
        }

        @SuppressLint("Range")
        fun getDeviceLanguage(): String {
            var mCode = ""
            var mTag = ""
            // language holds only the language part (e.g. "zh", never "zh_CN"), so every Chinese
            // locale passes the first check below and becomes "zh_TW".
            mCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                LocaleList.getDefault()[0].language
            } else {
                Locale.getDefault().language
            }
            // The full tag (e.g. "zh-Hans-CN") is only read on N and later; below N it stays
            // empty, so there every Chinese locale ends as traditional.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mTag = LocaleList.getDefault()[0]
                    .toLanguageTag()
            }

            // Set Chinese
            if (mCode.contains("zh") && mCode != Locale.SIMPLIFIED_CHINESE.toString()) {
                mCode = Locale.TRADITIONAL_CHINESE.toString()
            }

            // Set Chinese
            if (mCode.contains("zh") && mCode == Locale.TAIWAN.toString()) {
                mCode = Locale.TRADITIONAL_CHINESE.toString()
            }
            // Trace for a "zh-Hans-CN" device: code "zh" becomes "zh_TW" above, then the "Hans"
            // script in the tag turns it into "zh_CN".
            if (mTag.isNotEmpty() && mCode.contains("zh") && mTag.contains("Hans")) {
                mCode = Locale.SIMPLIFIED_CHINESE.toString()
            }
            // Fallback for languages outside the whitelist, e.g. "ja" or "fr" return "en".
            if ((mArrayLanguage.indexOf(mCode) < 0)) {
                mCode = Locale.ENGLISH.toString()
            }
            return mCode
        }


        fun getSavedLanguageCode(context: Context): String {
            // The stored value is lowercased before conversion, so "zh_TW" arrives as "zh_tw"; the
            // non-null assertion throws if the preference returns null.
            val mCode = DGSharedPreferences.getPreferences(
                DGSharedPreferences.KEY_LANG,
                "en"
            )
            return convertLanguageCode(mCode!!.lowercase(Locale.getDefault()))
        }

        fun convertLanguageCode(mCode: String): String {
            var newCode = mCode
            // Trace: "zh_tw" has its underscore removed and ends as "zhtw"; the Thai app code
            // becomes "tl"; anything else is only lowercased.
            if (mCode == Constant.APP_THAI_LANG) {
                newCode = "tl"
            }
            if (mCode.contains("zh")) {
                newCode = mCode.replace("_", "")
            }
            return newCode.lowercase(Locale.getDefault())
        }

        fun convertLanguageCodeTracking(mCode: String): String {
            // Branch order matters: the exact Thai match is checked first, then "ko", then "cn"
            // and "tw" case-insensitively; every other code, including unknown ones, maps to the
            // English label.
            return when {
                mCode == Constant.APP_THAI_LANG -> {
                    "タイ語"
                }
                mCode.contains("ko") -> {
                    "韓国語"
                }
                mCode.lowercase(Locale.getDefault()).contains("cn") -> {
                    "中国語簡体"
                }
                mCode.lowercase(Locale.getDefault()).contains("tw") -> {
                    "中国語繁体"
                }
                else -> {
                    "英語"
                }
            }
        }

        fun isZhtw(): Boolean {
            // Compares the raw stored value with "zh_TW" exactly, so a converted form such as
            // "zhtw" would not match.
            return DGSharedPreferences.getPreferences(
                DGSharedPreferences.KEY_LANG
            ) == Locale.TRADITIONAL_CHINESE.toString()
        }

        fun isZhtw(mLang: String?): Boolean {
            // Null or empty input counts as no match rather than throwing.
            if ((mLang == null || mLang.isEmpty())) {
                return false
            }
            return mLang == Locale.TRADITIONAL_CHINESE.toString()
        }

        /**
         * Same exact comparison as isZhtw but against "zh_CN".
         */
        fun isZhcn(): Boolean {
            return DGSharedPreferences.getPreferences(
                DGSharedPreferences.KEY_LANG
            ) == Locale.SIMPLIFIED_CHINESE.toString()
        }

        fun isZhcn(mLang: String?): Boolean {
            if ((mLang == null || mLang.isEmpty())) {
                return false
            }
            return mLang == Locale.SIMPLIFIED_CHINESE.toString()
        }

        /**
         * Matches only the plain "ko" code, not "ko_KR".
         */
        fun isKo(): Boolean {
            return DGSharedPreferences.getPreferences(
                DGSharedPreferences.KEY_LANG
            ) == Locale.KOREAN.toString()
        }

        fun isKo(mLang: String?): Boolean {
            if ((mLang == null || mLang.isEmpty())) {
                return false
            }
            return mLang == Locale.KOREAN.toString()
        }

        /**
         * Needs the stored value to be exactly "th".
         */
        fun isTl(): Boolean {
            return DGSharedPreferences.getPreferences(
                DGSharedPreferences.KEY_LANG
            ) == "th"
        }

        fun isTl(mLang: String?): Boolean {
            if ((mLang == null || mLang.isEmpty())) {
                return false
            }
            // Unlike the stored-value check this is a substring match, so "th_TH" also counts as
            // Thai.
            return mLang.contains("th")
        }


        fun getPeriodDate(
            date: String,
            context: Context
        ): String {
            // Input must start with a yyyy-MM-dd date or parse throws ParseException; the pattern
            // uses the default locale, which updateResources can change.
            return Constant.appSDF.format(SimpleDateFormat("yyyy-MM-dd").parse(date))
        }

        fun getFormatDate(
            date: String
        ): String {
            // Reformats a fullSdf string into appSDF form; text that fullSdf cannot parse throws
            // ParseException.
            return Constant.appSDF.format(Constant.fullSdf.parse(date))
        }

        fun stripHtml(html: String): String {
            // Converting to a String drops all spans, leaving plain text; legacy mode on N and
            // later keeps the pre-N spacing between blocks.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString()
            } else {
                Html.fromHtml(html).toString()
            }
        }

        fun setApplicationLanguage(newLanguage: String, context: Context) {
            // change locale settings in the app.
            val dm = context.resources.displayMetrics
            val conf = context.resources.configuration
            val locale: Locale
            when {
                newLanguage == Locale.SIMPLIFIED_CHINESE.toString() -> {
                    locale = Locale.SIMPLIFIED_CHINESE
                }
                newLanguage == Locale.TRADITIONAL_CHINESE.toString() -> {
                    locale = Locale.TRADITIONAL_CHINESE
                }
                newLanguage == Locale.KOREAN.toString() -> {
                    // Up to M, Korean gets a three-part locale with a "KR" variant instead of the
                    // plain Locale.KOREAN.
                    locale = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                        Locale.KOREAN
                    } else {
                        Locale("ko", "KR", "KR")
                    }
                }
                newLanguage == "th" -> {
                    locale = Locale("th", "TH", "TH")
                }
                else -> {
                    // Unlike getLocale, an unknown code keeps its own language here, e.g. "en"
                    // gives a Locale with no country.
                    locale = Locale(newLanguage)
                }
            }
            conf.setLocale(locale)
            context.resources.updateConfiguration(conf, dm)
            // change locale settings in the application context.
            val dm1 = context.applicationContext.resources.displayMetrics
            val conf1 = context.applicationContext.resources.configuration
            conf1.setLocale(locale)
            context.applicationContext.resources.updateConfiguration(conf1, dm1)
        }


        fun getCurrentDate(): Date {

            val c = Calendar.getInstance()
            val currentDate = c.time
            // Round-trips now through text: the result keeps only the fields dateSDF reads from
            // the start of the fullSdf string, since parse(String) may stop before the end.
            val cDate = Constant.fullSdf.format(currentDate)
            return Constant.dateSDF.parse(cDate)
        }

        @Throws(ParseException::class)
        fun getCurrentTime(): Date {
            val c = Calendar.getInstance()
            val currentDate = c.time
            // The round trip through fullSdf drops any field its pattern does not print, so the
            // returned Date is truncated to that precision.
            val cDate = Constant.fullSdf.format(currentDate)
            return Constant.fullSdf.parse(cDate)
        }

        fun getLocale(newLanguage: String): Locale {
            val locale: Locale
            // Every code maps to a locale with a country; anything unrecognised, including "en",
            // becomes en_US.
            locale = when {
                newLanguage == Locale.SIMPLIFIED_CHINESE.toString() -> {
                    Locale("zh", "CN")
                }
                newLanguage == Locale.TRADITIONAL_CHINESE.toString() -> {
                    Locale("zh", "TW")
                }
                newLanguage == Locale.KOREAN.toString() -> {
                    Locale("ko", "KR")
                }
                newLanguage == "th" -> {
                    Locale("th", "TH")
                }
                else -> {
                    Locale("en", "US")
                }
            }
            return locale
        }

        fun updateResources(context: Context, language: Locale) {
            // Changes the JVM-wide default, which later Locale.getDefault() calls in this class,
            // such as the lowercase calls and the unlocalised SimpleDateFormat, will see.
            Locale.setDefault(language)
            val configuration = context.resources.configuration
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                configuration.setLocale(language)
            } else {
                @Suppress("DEPRECATION")
                configuration.locale = language
            }
            context.resources.updateConfiguration(configuration, context.resources.displayMetrics)
            val applicationConfiguration = context.applicationContext.resources.configuration
            applicationConfiguration.setLocale(language)
            context.applicationContext.resources.updateConfiguration(
                applicationConfiguration, context.applicationContext.resources
                    .displayMetrics
            )
        }

        /**
         * Builds a context whose resources use the chosen language's locale, wrapped in a
         * ContextWrapper.
         */
        fun wrap(context: Context, language: String): ContextWrapper {
            var newContext = context
            val configuration = newContext.resources.configuration
            val locale = getLocale(language)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                configuration.setLocale(locale)
                val localeList = LocaleList(locale)
                // On N and later this also replaces the process-wide default LocaleList, not only
                // the returned context's configuration.
                LocaleList.setDefault(localeList)
                configuration.setLocales(localeList)
                newContext = newContext.createConfigurationContext(configuration)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                configuration.setLocale(locale)
                newContext = newContext.createConfigurationContext(configuration)
            } else {
                // Below JELLY_BEAN_MR1 no configuration context is created; the existing resources
                // are updated in place and the same context is wrapped.
                @Suppress("DEPRECATION")
                configuration.locale = locale
                @Suppress("DEPRECATION")
                newContext.resources.updateConfiguration(
                    configuration,
                    context.resources.displayMetrics
                )
            }
            return ContextWrapper(newContext)
        }

    }
}
