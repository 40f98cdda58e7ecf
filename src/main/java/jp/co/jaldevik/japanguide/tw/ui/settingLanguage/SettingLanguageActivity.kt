/*
 * Hosts the language-setting screen by setting its layout and placing a new
 * SettingLanguageFragment in fragmentContainer.
 */
package jp.co.jaldevik.japanguide.tw.ui.settingLanguage

import android.os.Bundle
import jp.co.jaldevik.japanguide.tw.BaseActivity
import jp.co.jaldevik.japanguide.tw.R

class SettingLanguageActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting_language_layout)
        val transaction = supportFragmentManager.beginTransaction()
        val fragment = SettingLanguageFragment.newInstance()
        // The replace runs on every onCreate, including recreation, so any restored fragment in
        // the container is swapped for a new one.
        transaction.replace(R.id.fragmentContainer, fragment)
        transaction.commit()
    }

}
