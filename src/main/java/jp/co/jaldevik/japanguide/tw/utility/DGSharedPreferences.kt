/*
 * Keeps one app-wide store of key/value settings in the private preferences file named by
 * PREF_NAME, behind static typed setters and getters. A caller must run init with a Context first.
 * Until then, and after init(null), every setter does nothing and every getter returns a fixed
 * fallback. Each setter writes through one shared editor and commits at once, and the String
 * overloads reopen the store before each use. Objects are written as Gson JSON strings.
 */
package jp.co.jaldevik.japanguide.tw.utility

import android.content.Context
import android.content.SharedPreferences

import com.google.gson.Gson

class DGSharedPreferences {
    companion object {
        /**
         * These are shared by every method. init sets them and refresh resets them, and they are
         * null until init gets a non-null Context.
         */
        private var mContext: Context? = null
        private var sharedPre: SharedPreferences? = null
        private var editor: SharedPreferences.Editor? = null

        /**
         * These keys are the names written into the file. Renaming one leaves values stored under
         * the old name unread.
         */
        var KEY_TOKEN = "credential"
        var KEY_AREA_CODE = "area_code"
        var KEY_LANG = "language"
        var KEY_LANG_TEMP = "language_temp"
        var KEY_DATA_IMPORTED = "data_imported"
        var KEY_LAST_UPDATE = "last_update"
        var KEY_CDS_PATH = "cds_path"
        var LAST_UPDATE_REQUEST = "last_update_request"
        var LAST_VIEW_MAP = "last_view_map"
        var LAST_SHOW_CAMPAIN = "last_show_campain"
        var NOT_SHOW_CAMPAIN_TODAY = "do_not_show_today"
        var DO_NOT_SHOW_RATING = "do_not_show_rating"
        var TAB_TOP_CLICK_COUNT = "tab_top_click_count"
        var KEY_SHOW_POLICY = "show_policy"
        var KEY_MAP_STATE = "mapCameraState"
        var KEY_SHOW_MAP_GUIDE = "showMapGuide"
        var KEY_LAST_SHOW_UPDATE = "last_show_update"
        var KEY_IS_SHOW_PERMISSION_EXPLAINATION = "is_show_permission_explaination"

        /**
         * Changing this name points the whole class at a different, empty file.
         */
        var PREF_NAME = "tk_pref"

        /**
         * Passing null clears the store, so later writes are dropped and reads return the
         * fallbacks below.
         */
        fun init(context: Context?) {
            mContext = context
            if (mContext != null) {
                sharedPre = context?.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                editor = sharedPre!!.edit()
            } else {
                sharedPre = null
                editor = null
            }
        }

        /**
         * Fetches the store and a fresh editor again from the saved Context. Only the String
         * setter and getters call this, so the other overloads use whatever init or the last
         * refresh left.
         */
        private fun refresh() {
            if (mContext != null) {
                sharedPre = mContext!!.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                editor = sharedPre!!.edit()
            } else {
                sharedPre = null
                editor = null
            }
        }

        /**
         * commit() writes synchronously on the calling thread, and its Boolean result is ignored.
         */
        @Synchronized
        fun setPreferences(preName: String, value: String) {
            refresh()
            if (editor != null) {
                editor!!.putString(preName, value)
                editor!!.commit()
            }
        }

        /**
         * With no store this returns "" rather than defaultValue. For example,
         * getPreferences(KEY_LANG, "en") before init gives "".
         */
        fun getPreferences(preName: String, defaultValue: String): String? {
            refresh()
            return if (sharedPre != null) sharedPre!!.getString(preName, defaultValue) else ""
        }

        /**
         * A missing key gives "", while a missing store gives null, so callers can tell the two
         * apart.
         */
        fun getPreferences(preName: String): String? {
            refresh()
            return if (sharedPre != null) sharedPre!!.getString(preName, "") else null
        }

        /**
         * This uses the cached editor without refreshing. SharedPreferences throws
         * ClassCastException if a key written here is later read with a getter for another type.
         */
        @Synchronized
        fun setPreferences(preName: String, value: Boolean) {
            if (editor != null) {
                editor!!.putBoolean(preName, value)
                editor!!.commit()
            }
        }

        fun getPreferences(preName: String, defaultValue: Boolean): Boolean {
            return if (sharedPre != null) sharedPre!!.getBoolean(preName, defaultValue) else false
        }

        @Synchronized
        fun setPreferences(preName: String, value: Int) {
            if (editor != null) {
                editor!!.putInt(preName, value)
                editor!!.commit()
            }
        }

        /**
         * Kotlin only picks this overload for values that match none of the typed ones. The stored
         * value is a JSON string, so read it back with the String getter and parse it with Gson.
         */
        @Synchronized
        fun setPreferences(preName: String, value: Any) {
            if (editor != null) {
                val gson = Gson()
                val arrListStr = gson.toJson(value)
                editor!!.putString(preName, arrListStr)
                editor!!.commit()
            }
        }

        /**
         * With no store this returns 0, not defaultValue.
         */
        fun getPreferences(preName: String, defaultValue: Int): Int {
            return if (sharedPre != null) sharedPre!!.getInt(preName, defaultValue) else 0
        }

        @Synchronized
        fun setPreferences(preName: String, value: Long) {
            if (editor != null) {
                editor!!.putLong(preName, value)
                editor!!.commit()
            }
        }

        fun getPreferences(preName: String, defaultValue: Long): Long {
            return if (sharedPre != null) sharedPre!!.getLong(preName, defaultValue) else 0
        }

        @Synchronized
        fun setPreferences(preName: String, value: Float) {
            if (editor != null) {
                editor!!.putFloat(preName, value)
                editor!!.commit()
            }
        }

        fun getPreferences(preName: String, defaultValue: Float): Float {
            return if (sharedPre != null) sharedPre!!.getFloat(preName, defaultValue) else 0F
        }

        /**
         * Removing a key that was never set is harmless.
         */
        @Synchronized
        fun removePreferences(preName: String) {
            if (editor != null) {
                editor!!.remove(preName)
                editor!!.commit()
            }
        }

        /**
         * This wipes every key in the file, including the keys declared above.
         */
        @Synchronized
        fun clearAllPreferences() {
            if (editor != null) {
                editor!!.clear().commit()
            }
        }

    }
}
