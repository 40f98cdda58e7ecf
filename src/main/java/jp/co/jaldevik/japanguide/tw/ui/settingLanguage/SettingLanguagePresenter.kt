/*
 * Connects the language screen to its presenter: building this object passes it to the view
 * through setPresenter, and the view keeps it from then on.
 */
package jp.co.jaldevik.japanguide.tw.ui.settingLanguage

import android.content.Context
import android.support.annotation.NonNull

import jp.co.jaldevik.japanguide.tw.BasePresenter

class SettingLanguagePresenter(@NonNull context: Context, @NonNull mView: SettingLanguageContract.View) : BasePresenter(), SettingLanguageContract.Presenter {

    var context: Context = context

    val mView: SettingLanguageContract.View

    init {
        this.mView = mView
        mView.setPresenter(this)
    }

    override fun start() {}

    override fun stop() {}
}
