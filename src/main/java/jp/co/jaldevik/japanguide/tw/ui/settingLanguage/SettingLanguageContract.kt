package jp.co.jaldevik.japanguide.tw.ui.settingLanguage

import jp.co.jaldevik.japanguide.tw.BaseContract

/**
 * This specifies the contract between the view and the presenter.
 */
interface SettingLanguageContract {

    /**
     * The view is typed to this contract's Presenter.
     */
    interface View : BaseContract.View<Presenter> {
    }

    interface Presenter : BaseContract.Presenter {

    }
}
