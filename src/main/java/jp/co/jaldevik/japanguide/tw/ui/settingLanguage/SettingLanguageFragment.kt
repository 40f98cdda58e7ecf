/*
 * Shows a language picker for five languages and turns the chosen one into the app language. On
 * open, the check mark follows the pending choice stored under KEY_LANG_TEMP, or the saved
 * KEY_LANG value if there is no pending choice. Tapping a row stores that language's locale string
 * in mTempLanguage and moves the single visible check mark to it. The next button saves the
 * pending choice, applies it to the activity and reports a changed language to the server. It then
 * clears the task and restarts TopActivity with CHANGE_LANGUAGE set.
 */
package jp.co.jaldevik.japanguide.tw.ui.settingLanguage

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import java.util.Locale

import jp.co.jaldevik.japanguide.tw.BaseActivity
import jp.co.jaldevik.japanguide.tw.BaseFragment
import jp.co.jaldevik.japanguide.tw.Constant
import jp.co.jaldevik.japanguide.tw.R
import jp.co.jaldevik.japanguide.tw.model.remote.BaseResponse
import jp.co.jaldevik.japanguide.tw.model.remote.language.UserLanguageApi
import jp.co.jaldevik.japanguide.tw.model.remote.language.UserLanguageRequest
import jp.co.jaldevik.japanguide.tw.ui.top.TopActivity
import jp.co.jaldevik.japanguide.tw.utility.DGSharedPreferences
import jp.co.jaldevik.japanguide.tw.utility.Utility

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SettingLanguageFragment : BaseFragment(), SettingLanguageContract.View {

    /**
     * Filled in when SettingLanguagePresenter is built, because its init block calls setPresenter
     * on this view.
     */
    private var mPresenter: SettingLanguageContract.Presenter? = null

    /**
     * Locale string of the language the user picked on this screen, such as "en", "zh_CN",
     * "zh_TW", "ko" or Constant.APP_THAI_LANG. When it is empty, the next button only closes the
     * activity.
     */
    var mTempLanguage: String = ""

    override fun setPresenter(presenter: SettingLanguageContract.Presenter) {
        mPresenter = presenter
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_setting_language_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as AppCompatActivity).setSupportActionBar(view!!.findViewById<View>(R.id.toolbar) as Toolbar)
        (activity as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)
        (activity as AppCompatActivity).supportActionBar?.setDisplayShowTitleEnabled(false)
        view!!.findViewById<TextView>(R.id.tv_title).text = getString(R.string.text_select_lang)
        // Both values are read here, and the pending value takes priority. For example, with saved
        // "ko" and pending "zh_TW", the Taiwan row gets the check mark.
        val lang = DGSharedPreferences.getPreferences(DGSharedPreferences.KEY_LANG)
        val tempLang = DGSharedPreferences.getPreferences(DGSharedPreferences.KEY_LANG_TEMP)
        if (!tempLang.isNullOrEmpty()) {
            mTempLanguage = tempLang
            // Any other non-empty pending value shows the English check mark, but mTempLanguage
            // keeps the raw string, so next applies that string and not "en".
            if (tempLang == Locale.SIMPLIFIED_CHINESE.toString()) {
                // china
                view!!.findViewById<ImageView>(R.id.img_check_cn).visibility = View.VISIBLE
            } else if (tempLang == Locale.TRADITIONAL_CHINESE.toString()) {
                // taiwan
                view!!.findViewById<ImageView>(R.id.img_check_tw).visibility = View.VISIBLE
            } else if (tempLang == Locale.KOREAN.toString()) {
                // korean
                view!!.findViewById<ImageView>(R.id.img_check_ko).visibility = View.VISIBLE
            } else if (tempLang == Constant.APP_THAI_LANG) {
                // thai
                view!!.findViewById<ImageView>(R.id.img_check_th).visibility = View.VISIBLE
            } else {
                // english
                view!!.findViewById<ImageView>(R.id.img_check_en).visibility = View.VISIBLE
            }
        } else {
            // The saved language only gets a check mark and is not copied into mTempLanguage.
            // Pressing next without tapping a row therefore takes the empty branch and changes
            // nothing.
            if (!lang.isNullOrEmpty()) {
                if (lang == Locale.SIMPLIFIED_CHINESE.toString()) {
                    // china
                    view!!.findViewById<ImageView>(R.id.img_check_cn).visibility = View.VISIBLE
                } else if (lang == Locale.TRADITIONAL_CHINESE.toString()) {
                    // taiwan
                    view!!.findViewById<ImageView>(R.id.img_check_tw).visibility = View.VISIBLE
                } else if (lang == Locale.KOREAN.toString()) {
                    // korean
                    view!!.findViewById<ImageView>(R.id.img_check_ko).visibility = View.VISIBLE
                } else if (lang == Constant.APP_THAI_LANG) {
                    // thai
                    view!!.findViewById<ImageView>(R.id.img_check_th).visibility = View.VISIBLE
                } else {
                    // english
                    view!!.findViewById<ImageView>(R.id.img_check_en).visibility = View.VISIBLE
                }
            }
        }

        // Every row handler sets the pending value first and then hides all five marks, so only
        // one check mark is visible at a time.
        view!!.findViewById<LinearLayout>(R.id.layout_en).setOnClickListener {
            mTempLanguage = Locale.ENGLISH.toString()
            resetCheckState()
            view!!.findViewById<ImageView>(R.id.img_check_en).visibility = View.VISIBLE
        }

        view!!.findViewById<LinearLayout>(R.id.layout_cn).setOnClickListener {
            mTempLanguage = Locale.SIMPLIFIED_CHINESE.toString()
            resetCheckState()
            view!!.findViewById<ImageView>(R.id.img_check_cn).visibility = View.VISIBLE
        }

        view!!.findViewById<LinearLayout>(R.id.layout_tw).setOnClickListener {
            mTempLanguage = Locale.TRADITIONAL_CHINESE.toString()
            resetCheckState()
            view!!.findViewById<ImageView>(R.id.img_check_tw).visibility = View.VISIBLE
        }

        view!!.findViewById<LinearLayout>(R.id.layout_ko).setOnClickListener {
            mTempLanguage = Locale.KOREAN.toString()
            resetCheckState()
            view!!.findViewById<ImageView>(R.id.img_check_ko).visibility = View.VISIBLE
        }

        view!!.findViewById<LinearLayout>(R.id.layout_th).setOnClickListener {
            mTempLanguage = Constant.APP_THAI_LANG
            resetCheckState()
            view!!.findViewById<ImageView>(R.id.img_check_th).visibility = View.VISIBLE
        }

        view!!.findViewById<RelativeLayout>(R.id.btn_next).setOnClickListener {
            // This is written before the empty check, so an empty choice also replaces any earlier
            // pending value with "".
            DGSharedPreferences.setPreferences(DGSharedPreferences.KEY_LANG_TEMP, mTempLanguage)
            val lang = DGSharedPreferences.getPreferences(DGSharedPreferences.KEY_LANG)
            if (mTempLanguage.isNotEmpty()) {
                // The language is applied before the activities are closed, so the TopActivity
                // started below opens in it.
                val locale = Utility.getLocale(mTempLanguage)
                (activity as BaseActivity).setLanguage(locale)
                // If the choice equals the saved language, the pending entry is dropped and no
                // request is sent. Otherwise the server is told, and KEY_LANG_TEMP stays set so
                // this screen marks that choice the next time it opens.
                if (mTempLanguage == lang) {
                    DGSharedPreferences.removePreferences(DGSharedPreferences.KEY_LANG_TEMP)
                } else {
                    sendLanguage(mTempLanguage)
                }
                // finishAffinity closes this activity and the ones below it in the task, so
                // TopActivity starts as a new entry carrying the CHANGE_LANGUAGE extra.
                activity!!.finishAffinity()
                var intent = Intent(activity!!, TopActivity::class.java)
                intent.putExtra("CHANGE_LANGUAGE", true)
                startActivity(intent)
            } else {
                // With no choice made there is nothing to apply, so only this screen closes.
                activity!!.finish()
            }
        }
    }

    /**
     * Sends the language asynchronously through UserLanguageApi. Both callbacks are empty, so
     * neither success nor failure changes the stored preferences or the screen.
     */
    fun sendLanguage(language: String) {
        var sendApi = UserLanguageRequest()
        sendApi.lang = language
        UserLanguageApi(sendApi).requestAsync(object : Callback<BaseResponse> {
            override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
            }

            override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
            }
        })
    }

    /**
     * Needs a live view, so it can only be called between onViewCreated and the destruction of the
     * view, which is when the row click handlers run.
     */
    fun resetCheckState() {
        view!!.findViewById<ImageView>(R.id.img_check_cn).visibility = View.GONE
        view!!.findViewById<ImageView>(R.id.img_check_tw).visibility = View.GONE
        view!!.findViewById<ImageView>(R.id.img_check_ko).visibility = View.GONE
        view!!.findViewById<ImageView>(R.id.img_check_th).visibility = View.GONE
        view!!.findViewById<ImageView>(R.id.img_check_en).visibility = View.GONE
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment.
         *
         * @return A new instance of fragment SettingLanguageFragment.
         */
        fun newInstance(): SettingLanguageFragment {
            return SettingLanguageFragment()
        }
    }

    interface OnSettingLanguageFragmentInteractionListener {
        fun onSettingLanguageFragmentInteraction()
    }
}
