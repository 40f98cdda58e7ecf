/*
 * Shows a store's name in the toolbar and its detail HTML in a WebView, both read from a
 * StoreModel passed under the "DATA" argument key. The newInstance(bundle) factory attaches that
 * bundle, and onCreateView inflates the layout. onViewCreated then installs the toolbar as the
 * action bar, logs a page event, and binds the title and the HTML. The presenter handed in through
 * setPresenter is only stored.
 */
package jp.co.jaldevik.japanguide.tw.ui.storeDetail

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import jp.co.jaldevik.japanguide.tw.BaseActivity
import jp.co.jaldevik.japanguide.tw.BaseFragment
import jp.co.jaldevik.japanguide.tw.R
import jp.co.jaldevik.japanguide.tw.model.local.StoreModel
import jp.co.jaldevik.japanguide.tw.ui.tracking.FirebaseAnalyticsHelper

class InformationFragment : BaseFragment(), ShopTopContract.View {

    /**
     * Assigned through setPresenter; stays null if no presenter registers this view.
     */
    private var mPresenter: ShopTopContract.Presenter? = null
    /**
     * Set only when nameEn or name is non-empty; empty otherwise.
     */
    var mTitle: String = ""

    override fun setPresenter(presenter: ShopTopContract.Presenter) {
        this.mPresenter = presenter
    }

    /**
     * Inflates without attaching to the container, because the fragment manager adds the returned
     * view itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): android.view.View {
        return inflater.inflate(R.layout.fragment_information, container, false)
    }

    /**
     * JavaScript is switched on for the store-detail WebView below, hence the lint suppression.
     */
    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: android.view.View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as BaseActivity).setSupportActionBar(requireView().findViewById(R.id.toolbar))
        val actionBar = (activity as BaseActivity).supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        // Logged each time the view is created, before any argument checks, so it fires even when
        // no store data is passed.
        FirebaseAnalyticsHelper.logEvent(context!!, FirebaseAnalyticsHelper.CATEGORY_PAGE, "Store Info")
        //get intent data
        if (arguments != null) {
            // Without a "DATA" entry the title stays empty and the WebView is never loaded.
            if (arguments!!.containsKey("DATA")) {
                // The hard cast fails if the stored value is null or is not a StoreModel.
                val mData = arguments!!.getSerializable("DATA") as StoreModel
                // nameEn wins over name: nameEn "" with name "A" gives "A"; when both are empty,
                // mTitle keeps its previous value.
                if (!mData.nameEn.isNullOrEmpty()) {
                    mTitle = mData.nameEn!!
                } else if (!mData.name.isNullOrEmpty()) {
                    mTitle = mData.name!!
                }
                // The title TextView is looked up inside the toolbar rather than the whole layout.
                val tvTitle: TextView = requireView().findViewById<Toolbar>(R.id.toolbar).findViewById(R.id.tv_tittle)
                tvTitle.text = mTitle
                // Without storeDetail the WebView stays blank.
                if (null != mData.storeDetail) {
                    val data = mData.storeDetail
                    requireView().findViewById<WebView>(R.id.wv_store_detail).settings.javaScriptEnabled = true
                    // With a null base URL the string is rendered as inline HTML markup, not
                    // fetched as a URL.
                    requireView().findViewById<WebView>(R.id.wv_store_detail).loadDataWithBaseURL(null, data, "text/html", "UTF-8", null)
                }
            }
        }
    }

    interface OnStoreDetailFragmentInteractionListener {
        fun onStoreDetailFragmentInteraction()
    }

    companion object {

        /**
         * Without arguments the view shows only the toolbar and still logs the page event.
         */
        fun newInstance(): InformationFragment {
            return InformationFragment()
        }

        /**
         * The bundle should carry a StoreModel under "DATA" for onViewCreated to fill the view.
         */
        fun newInstance(bundle: Bundle): InformationFragment {
            val fragment = InformationFragment()
            fragment.arguments = bundle
            return fragment
        }
    }
}
