/*
 * Defines the view/presenter contract for the top screen's zip download: the presenter starts,
 * cancels and reports its status, and the view shows, hides and reports its outcome.
 */
package jp.co.jaldevik.japanguide.tw.ui.top

import jp.co.jaldevik.japanguide.tw.BaseContract

interface TopContract {

    interface View : BaseContract.View<Presenter> {
        fun showDownloadView()
        fun onDownloadSuccess()
        fun onDownloadFail()
        fun hideDownloadView()
    }

    interface Presenter : BaseContract.Presenter {
        fun cancelDownload()
        fun downloadZip()
        fun getDownloadStatus(): Int
    }
}
