/*
 * Declares the network check BaseActivity implements, plus generic View and Presenter contracts.
 */
package jp.co.jaldevik.japanguide.tw

interface BaseContract {
    fun isNetworkAvailable(): Boolean

    interface View<T : Presenter> {
        fun setPresenter(presenter: T)
    }

    interface Presenter {
        fun start()
        fun stop()
    }
}
