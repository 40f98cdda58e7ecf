/*
 * Shows a store's coupon: a fixed toolbar title, an optional period line, the coupon HTML in a
 * WebView, and a thumbnail. The thumbnail comes from a barcode image, a web image, or a
 * placeholder. Data arrives as a StoreModel under the "DATA" argument, set by newInstance(bundle).
 * onViewCreated installs the toolbar, reads the model, sets the title, calls bindDataToView, and
 * then logs a coupon event keyed by the store code. Images are loaded with Glide from files under
 * the application directory.
 */
package jp.co.jaldevik.japanguide.tw.ui.storeDetail

import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import jp.co.jaldevik.japanguide.tw.BaseActivity
import jp.co.jaldevik.japanguide.tw.BaseFragment
import jp.co.jaldevik.japanguide.tw.MotenaishiDGApplication
import jp.co.jaldevik.japanguide.tw.R
import jp.co.jaldevik.japanguide.tw.model.local.StoreModel
import jp.co.jaldevik.japanguide.tw.ui.tracking.FirebaseAnalyticsHelper
import jp.co.jaldevik.japanguide.tw.utility.Utility
import java.io.File

class StoreCouponFragment : BaseFragment(), StoreDetailContract.View {

    private var mPresenter: StoreDetailContract.Presenter? = null
    /**
     * Assigned from nameEn or name in onViewCreated but never displayed; reading it before either
     * branch assigns it throws UninitializedPropertyAccessException.
     */
    lateinit var mTitle: String

    override fun setPresenter(presenter: StoreDetailContract.Presenter) {
        this.mPresenter = presenter
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_shop_coupon_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as BaseActivity).setSupportActionBar(requireView().findViewById(R.id.toolbar))
        val actionBar = (activity as BaseActivity).supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        //get intent data
        if (arguments != null) {
            // Without "DATA" nothing is bound and no coupon event is logged.
            if (arguments!!.containsKey("DATA")) {
                val mData = arguments!!.getSerializable("DATA") as StoreModel
                if (!mData.nameEn.isNullOrEmpty()) {
                    mTitle = mData.nameEn!!
                } else if (!mData.name.isNullOrEmpty()) {
                    mTitle = mData.name!!
                }
                val tvTitle: TextView = requireView().findViewById<Toolbar>(R.id.toolbar).findViewById(R.id.tv_tittle)
                // A fixed title replaces the store name here, so mTitle is not what the toolbar
                // shows.
                tvTitle.text = "JCB\u512a\u5f85"
                // Binding runs before the analytics call, so an exception while binding skips the
                // log.
                bindDataToView(mData)
                // The label is the store code followed by "_JP"; for example, code "A1" logs
                // "A1_JP".
                FirebaseAnalyticsHelper.logEvent(context!!, FirebaseAnalyticsHelper.CATEGORY_COUPON, mData.storeCode + "_JP")
            }
        }
    }

    /**
     * Fills the coupon layout from the model; it needs a created view and an attached fragment,
     * since it uses requireView and context!!.
     */
    fun bindDataToView(mData: StoreModel) {

        // The store-name line is always hidden on this screen.
        requireView().findViewById<TextView>(R.id.tv_store_name).visibility = View.GONE
        var strDate = ""
        // A null or empty expireDate leaves the period text blank; otherwise the text returned by
        // Utility.getPeriodDate is shown.
        if (!mData.expireDate.isNullOrEmpty()) {
            strDate += "" + Utility.getPeriodDate(mData.expireDate!!, context!!)
        }

        requireView().findViewById<TextView>(R.id.tv_period).text = strDate
        // The coupon markup is wrapped in an html element with a Japanese lang and verdana font; a
        // null couponInfoToShow is concatenated as the text "null".
        requireView().findViewById<WebView>(R.id.wv_coupon_to_show).loadDataWithBaseURL(null, "<html lang=\"ja\" style=\"font-family: verdana\">" + mData.couponInfoToShow + "</html>", "text/html", "UTF-8", null)

        // The barcode takes priority over image1, e.g. imageBarcode "" with image1 "x.png" loads
        // APP_DIR/image/web/x.png; both fields are non-null asserted, so a null throws instead of
        // falling through.
        if (mData.imageBarcode!!.isNotEmpty()) {
            // Placeholder and error both use the noimage drawable, so a missing file still fills
            // the slot.
            Glide.with(context!!)
                    .applyDefaultRequestOptions(
                            RequestOptions()
                                    .placeholder(R.drawable.noimage)
                                    .error(R.drawable.noimage)
                    )
                    .load(MotenaishiDGApplication.APP_DIR + File.separator + "image/barcode/" + mData.imageBarcode)
                    .into(requireView().findViewById<ImageView>(R.id.img_store_thumbnail))
        } else if (mData.image1!!.isNotEmpty()) {
            Glide.with(context!!)
                    .applyDefaultRequestOptions(
                            RequestOptions()
                                    .placeholder(R.drawable.noimage)
                                    .error(R.drawable.noimage)
                    )
                    .load(MotenaishiDGApplication.APP_DIR + File.separator + "image/web/" + mData.image1)
                    .into(requireView().findViewById<ImageView>(R.id.img_store_thumbnail))
        } else {
            // Neither image name is set, so the bundled noimage drawable is loaded directly.
            Glide.with(context!!).load(R.drawable.noimage).into(requireView().findViewById<ImageView>(R.id.img_store_thumbnail))
        }
    }

    interface OnStoreDetailFragmentInteractionListener {
        fun onStoreDetailFragmentInteraction()
    }

    companion object {

        fun newInstance(): StoreCouponFragment {
            return StoreCouponFragment()
        }

        /**
         * Attaches the bundle as arguments; onViewCreated expects a StoreModel under "DATA".
         */
        fun newInstance(bundle: Bundle): StoreCouponFragment {
            val fragment = StoreCouponFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

}
