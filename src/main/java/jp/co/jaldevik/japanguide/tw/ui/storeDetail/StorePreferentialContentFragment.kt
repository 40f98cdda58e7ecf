/*
 * Shows a store's currently valid coupons. onViewCreated resolves a StoreModel from the "DATA"
 * argument, which is either a store code looked up in Realm or a serialized model, then sets the
 * toolbar title and calls bindDataToView. That method fills in the name and thumbnail, then loads
 * every StoreModel row with the same storeId. It keeps rows inside their start/end window and not
 * past expireDate, sorts them by expireDate and inflates one summary row each. Rows whose
 * couponStartDate is still ahead are greyed out. Otherwise the row's button opens
 * StoreCouponFragment for that coupon.
 */
package jp.co.jaldevik.japanguide.tw.ui.storeDetail

import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import io.realm.Realm
import io.realm.RealmResults

import java.io.File
import java.util.ArrayList
import java.util.Calendar
import java.util.Date

import jp.co.jaldevik.japanguide.tw.BaseActivity
import jp.co.jaldevik.japanguide.tw.BaseFragment
import jp.co.jaldevik.japanguide.tw.Constant
import jp.co.jaldevik.japanguide.tw.MotenaishiDGApplication
import jp.co.jaldevik.japanguide.tw.R
import jp.co.jaldevik.japanguide.tw.model.local.StoreModel
import jp.co.jaldevik.japanguide.tw.ui.tracking.FirebaseAnalyticsHelper
import jp.co.jaldevik.japanguide.tw.utility.Utility

/**
 * 商店の優待される内容のフラグメント
 */
class StorePreferentialContentFragment : BaseFragment(), StoreDetailContract.View {


    private var mPresenter: StoreDetailContract.Presenter? = null
    /**
     * Toolbar title chosen in onViewCreated; it stays empty when the store type is neither "C" nor
     * "D" and both names are empty.
     */
    var mTitle: String = ""
    /**
     * Called from StorePreferentialContentPresenter's init block, which passes itself.
     */
    override fun setPresenter(presenter: StoreDetailContract.Presenter) {
        this.mPresenter = presenter
    }

    /**
     * ビュー作成
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_shop_preferential_content_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        var mData: StoreModel? = null
        (activity as BaseActivity).setSupportActionBar(view.findViewById(R.id.toolbar))

        val ab = (activity as BaseActivity).supportActionBar
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true)
        }
        // A fragment created without arguments, such as through the no-argument newInstance, skips
        // all binding and leaves the layout unfilled.
        if (arguments != null && arguments!!.containsKey("DATA")) {

            if (arguments!!.get("DATA") is String) {
                val code: String = arguments!!.getString("DATA")
                // Look up the store by its code and detach it from Realm
                val realm = Realm.getDefaultInstance()
                val store = realm.where(StoreModel::class.java).equalTo("storeCode", code).findFirst()
                if (store == null) {
                    mData = null
                    realm.close()
                } else {
                    // The copy is taken before close so the model stays readable once the Realm
                    // instance is released.
                    mData = realm.copyFromRealm(store)
                    realm.close()
                }
            } else {
                mData = arguments!!.getSerializable("DATA") as StoreModel
            }

            if (mData != null) {
                // Type "C" and type "D" get fixed titles; any other type uses nameEn first, then
                // name.
                if (mData.storeType == "C") {
                    mTitle = getString(R.string.text_privilege_prefer_content)
                } else if (mData.storeType == "D") {
                    mTitle = getString(R.string.text_privilege_osusume)
                } else {
                    if (!mData.nameEn.isNullOrEmpty()) {
                        mTitle = mData.nameEn!!
                    } else if (!mData.name.isNullOrEmpty()) {
                        mTitle = mData.name ?: ""
                    }
                }

                val mTitleText = view.findViewById<Toolbar>(R.id.toolbar).findViewById<TextView>(R.id.tv_tittle)
                mTitleText.text = mTitle

                bindDataToView(mData)

                //Firebase Analytics event
                FirebaseAnalyticsHelper.logEvent(context!!, FirebaseAnalyticsHelper.CATEGORY_COUPON, mData.storeCode)
            }
        }
    }

    fun bindDataToView(mData: StoreModel) {
        // Builds "name\n(nameEn)"; with only nameEn set the text is "(nameEn)", and with neither
        // it is empty.
        var name = ""
        if (!mData.name.isNullOrEmpty()) {
            name += mData.name
        }
        if (!mData.nameEn.isNullOrEmpty()) {
            if (!name.isNullOrEmpty()) name += "\n"
            name += "(" + mData.nameEn + ")"
        }
        val tvStoreName = this.view!!.findViewById<TextView>(R.id.tv_store_name)
        tvStoreName.text = name

        // Barcode image wins over image1; both are files under APP_DIR, and a missing or failing
        // file shows the noimage placeholder.
        if (!mData.imageBarcode.isNullOrEmpty()) {
            Glide.with(context!!)
                    .applyDefaultRequestOptions(RequestOptions()
                            .placeholder(R.drawable.noimage)
                            .error(R.drawable.noimage))
                    .load(MotenaishiDGApplication.APP_DIR + File.separator + "image/barcode/" + mData.imageBarcode).into(view!!.findViewById<View>(R.id.img_store_thumbnail) as ImageView)
        } else if (!mData.image1.isNullOrEmpty()) {
            Glide.with(context!!)
                    .applyDefaultRequestOptions(RequestOptions()
                            .placeholder(R.drawable.noimage)
                            .error(R.drawable.noimage)
                    ).load(MotenaishiDGApplication.APP_DIR + File.separator + "image/web/" + mData.image1).into(view!!.findViewById<View>(R.id.img_store_thumbnail) as ImageView)
        } else {
            Glide.with(context!!).load(R.drawable.noimage)
                    .into(view!!.findViewById<View>(R.id.img_store_thumbnail) as ImageView)
        }

        val layoutCoupon = this.view!!.findViewById<LinearLayout>(R.id.layout_coupon)
        // Cleared first so that calling bindDataToView again does not append duplicate coupon
        // rows.
        layoutCoupon.removeAllViews()
        val listStoreCoupons = ArrayList<StoreModel>()
        // Load all coupons of the store and detach them from Realm
        val realm = Realm.getDefaultInstance()
        // Every row sharing the storeId counts as one coupon of this store, including the model
        // being shown.
        val results: RealmResults<StoreModel> = realm.where(StoreModel::class.java).equalTo("storeId", mData.storeId).findAll()
        val listAllCoupon = realm.copyFromRealm(results)
        realm.close()

        if (listAllCoupon.isNotEmpty()) {
            for (coupon in listAllCoupon) {
                val startDate = Constant.fullSdf.parse(coupon.startDate)
                val endDate = Constant.fullSdf.parse(coupon.endDate)
                // Both bounds are inclusive, so a coupon is kept on its exact start and end
                // instants.
                if (Utility.getCurrentDate() >= startDate && Utility.getCurrentDate() <= endDate) {
                    listStoreCoupons.add(coupon)
                }
            }
        }

        val listExpiredCouponOfStore = ArrayList<StoreModel>()
        if (listStoreCoupons != null) {
            for (store in listStoreCoupons) {
                // Rows without expireDate are dropped; the rest are kept while today is on or
                // before expireDate, so this list holds coupons not yet expired.
                if (!store.expireDate.isNullOrEmpty()) {
                    val currentDatetime = Constant.dateSDF.parse(store.expireDate)
                    if (currentDate <= currentDatetime) {
                        listExpiredCouponOfStore.add(store)
                    }
                }
            }
        }


        if (listExpiredCouponOfStore.isNotEmpty() && listExpiredCouponOfStore.size > 1) {
            if (listExpiredCouponOfStore.size > 1) {
                // Ascending order puts the coupon that expires soonest at the top of the layout.
                listExpiredCouponOfStore.sortBy { Constant.dateSDF.parse(it.expireDate) }
            }
        }


        if (listExpiredCouponOfStore.isNotEmpty()) {
            // Today's date is read once so that every row is compared against the same value.
            val currentDate = currentDate
            for (mStore in listExpiredCouponOfStore) {

                val couponView = LayoutInflater.from(context).inflate(R.layout.view_coupon_summary, null)
                layoutCoupon.addView(couponView)

                val couponEndDate = if (mStore.couponStartDate.isNullOrEmpty()) null else Constant.dateSDF.parse(mStore.couponStartDate)

                var period = ""
                if (!mStore.couponStartDate.isNullOrEmpty()) {
                    // For example, start and expiry give "start - expiry"; without a start the
                    // text begins with " - ".
                    period += Utility.getPeriodDate(mStore.couponStartDate!!, context!!)
                }
                if (!mStore.expireDate.isNullOrEmpty()) {
                    period += " - " + Utility.getPeriodDate(mStore.expireDate!!, context!!)
                }

                couponView.findViewById<TextView>(R.id.tv_period).text = period

                val webview = couponView.findViewById<WebView>(R.id.wv_preferential_content)

                // A null base URL leaves relative links in couponInfo without a base to resolve
                // against.
                webview.loadDataWithBaseURL(null, mStore.couponInfo, "text/html", "UTF-8", null)

                // No displayable coupon data means there is nothing to open, so the button is
                // removed.
                if (mStore.couponInfoToShow.isNullOrEmpty()) {
                    couponView.findViewById<TextView>(R.id.btn_show_coupon).visibility = View.GONE
                }

                // The listener is attached even when the button is hidden; it passes this coupon
                // serialized under "DATA" to StoreCouponFragment.
                couponView.findViewById<TextView>(R.id.btn_show_coupon).setOnClickListener {

                    val bundle = Bundle()
                    bundle.putSerializable("DATA", mStore)

                    val fragment = StoreCouponFragment.newInstance(bundle)

                    (activity as BaseActivity).addWithAnim(R.id.content_frame, fragment)
                }

                // Reset to hidden by default; it is shown only for coupons that are not yet
                // usable.
                couponView.findViewById<View>(R.id.layout_overlap).visibility = View.GONE
                // Before the date parsed from couponStartDate, the coupon is shown greyed out with
                // its button hidden; a coupon without a start date is not greyed.
                if (couponEndDate != null && currentDate < couponEndDate) {
                    // 優待券はまだ使えない
                    couponView.findViewById<TextView>(R.id.btn_show_coupon).visibility = View.GONE

                    // 灰色にする
                    val paint = Paint()
                    val matrix = ColorMatrix()
                    // Saturation 0 removes all colour, and the software-layer paint applies the
                    // filter to the whole row and its children.
                    matrix.setSaturation(0f)
                    val filter = ColorMatrixColorFilter(matrix)
                    paint.colorFilter = filter
                    // 写真が灰色になる！
                    couponView.setLayerType(View.LAYER_TYPE_SOFTWARE, paint)
                    couponView.findViewById<View>(R.id.layout_overlap).visibility = View.VISIBLE
                }
            }
        }
    }


    /**
     * Recomputed on each read. The current time is formatted with fullSdf and re-parsed with
     * dateSDF, the same parser used for expireDate and couponStartDate, so comparisons use values
     * from one parser.
     */
    val currentDate: Date
        get() {
            val calendar = Calendar.getInstance()
            val date = calendar.time
            val strDate = Constant.fullSdf.format(date)
            return Constant.dateSDF.parse(strDate)
        }

    companion object {

        /**
         * Leaves arguments unset, so onViewCreated binds nothing.
         */
        fun newInstance(): StorePreferentialContentFragment {
            return StorePreferentialContentFragment()
        }

        /**
         * ファクトリーパターン
         * [StorePreferentialContentFragment]インスタンスを作成します
         */
        fun newInstance(bundle: Bundle): StorePreferentialContentFragment {
            // The given bundle itself becomes the arguments; it must hold "DATA" as a store code
            // or a serialized StoreModel.
            val fragment = StorePreferentialContentFragment()
            val args = bundle
            fragment.arguments = args
            return fragment
        }
    }

    interface OnStoreDetailFragmentInteractionListener {
        fun onStoreDetailFragmentInteraction()
    }


}
