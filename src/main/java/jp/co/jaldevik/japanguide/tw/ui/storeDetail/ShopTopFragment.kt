/*
 * Shows the detail page of one store: onViewCreated resolves a StoreModel from the fragment
 * arguments, and bindDataToView fills the toolbar title, image pager, distance, coupon card,
 * links, bookmark toggle and map entry from it. A store arrives either as a code, which is looked
 * up in the default Realm, or as a serialized StoreModel passed in the bundle. Coupon name and
 * start date are kept in fields so bindDataToView can decide on the benefit card after the store
 * is loaded. Bookmark state lives in a Realm BookmarkStoreIdModel record, and the last day the map
 * was opened is kept in DGSharedPreferences.
 */
package jp.co.jaldevik.japanguide.tw.ui.storeDetail

import android.graphics.Color
import android.content.Intent
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.text.format.DateUtils
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.google.gson.Gson

import io.realm.Realm

import java.io.File

import jp.co.jaldevik.japanguide.tw.BaseActivity
import jp.co.jaldevik.japanguide.tw.BaseFragment
import jp.co.jaldevik.japanguide.tw.Constant
import jp.co.jaldevik.japanguide.tw.MotenaishiDGApplication
import jp.co.jaldevik.japanguide.tw.R
import jp.co.jaldevik.japanguide.tw.adapter.SlidingImageAdapter
import jp.co.jaldevik.japanguide.tw.model.local.BookmarkStoreIdModel
import jp.co.jaldevik.japanguide.tw.model.local.ListAreaModel
import jp.co.jaldevik.japanguide.tw.model.local.StoreModel
import jp.co.jaldevik.japanguide.tw.ui.main.MainActivity
import jp.co.jaldevik.japanguide.tw.ui.tabMap.MapFragment
import jp.co.jaldevik.japanguide.tw.ui.tracking.FirebaseAnalyticsHelper
import jp.co.jaldevik.japanguide.tw.utility.DGSharedPreferences
import jp.co.jaldevik.japanguide.tw.utility.DialogHelper
import jp.co.jaldevik.japanguide.tw.utility.FileUtil
import jp.co.jaldevik.japanguide.tw.utility.Utility
import jp.co.dalrilor.taskis.data.local.BaseLocal

import kotlinx.android.synthetic.main.fragment_shop_top_detail_layout.*

import org.jetbrains.anko.alert

/**
 * A simple [Fragment] subclass.
 * Use the [ShopTopFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class ShopTopFragment : BaseFragment(), ShopTopContract.View {

    private var mPresenter: ShopTopContract.Presenter? = null
    var mTitle: String = ""

    /**
     * Store code from a String "DATA" argument; it stays empty when the store came in as a
     * StoreModel.
     */
    var mStoreCode: String = ""
    /**
     * Set by onViewCreated from the arguments or from the StoreModel; bindDataToView shows the
     * benefit card only when both this and mCouponStartDay are non-empty.
     */
    var mCouponName: String? = ""
    var mCouponStartDay: String? = ""

    override fun setPresenter(presenter: ShopTopContract.Presenter) {
        mPresenter = presenter
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_shop_top_detail_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as BaseActivity).setSupportActionBar(toolbar)
        (activity as BaseActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // With no arguments or no usable "DATA", nothing is bound and the layout keeps its
        // defaults.
        if (arguments != null) {
            var mData: StoreModel? = null
            if (arguments!!.containsKey("DATA")) {
                // "DATA" may hold either a store code String or a serialized StoreModel; the type
                // decides how the store is obtained.
                if (arguments!!["DATA"] is String) {
                    val storeCode = arguments?.getString("DATA")
                    storeCode?.apply {
                        mStoreCode = this
                        val realm = Realm.getDefaultInstance()
                        val store = realm.where(StoreModel::class.java).equalTo("storeCode", mStoreCode).findFirst()
                        // copyFromRealm gives a detached object, so mData can still be read after
                        // the Realm is closed on the next line; an unknown code leaves mData null.
                        mData = if (store == null) null else realm.copyFromRealm(store)
                        realm.close()
                    }
                    // Coupon values are taken from the arguments only when both keys are present,
                    // so a name without a start date leaves both fields as empty strings.
                    if (arguments!!.containsKey("coupon_name")) {
                        if (arguments!!.containsKey("coupon_start_date")) {
                            mCouponName = arguments!!.getString("coupon_name")
                            mCouponStartDay = arguments!!.getString("coupon_start_date")
                        }
                    }
                } else if (arguments!!["DATA"] is StoreModel) {
                    // A passed StoreModel carries its own coupon label and start date, which
                    // replace the fragment's defaults.
                    mData = arguments!!.getSerializable("DATA") as StoreModel
                    mCouponName = mData?.couponLabel
                    mCouponStartDay = mData?.couponStartDate
                }
            }
            if (mData != null) {
                // The title uses the English name when present, falls back to the plain name, and
                // otherwise stays empty.
                if (!mData!!.nameEn.isNullOrEmpty()) {
                    mTitle = mData!!.nameEn!!
                } else if (!mData!!.name.isNullOrEmpty()) {
                    mTitle = mData!!.name!!
                }
                toolbar.findViewById<TextView>(R.id.tv_tittle).text = mTitle
                bindDataToView(mData!!)
            }
        }
    }


    /**
     * Binds every section of the page from one store and wires the click handlers, each of which
     * captures mData. It needs the view to exist, since it writes to the synthetic view
     * references, so it is called from onViewCreated after the layout is inflated.
     */
    fun bindDataToView(mData: StoreModel) {

        var storeType: String

        // The area 9 / city "48" pair wins over storeType, so such a store is logged as
        // "AirPortSpot" whatever its type; unmatched types give an empty label.
        if (mData.areaCode != null && mData.areaCode == 9 && mData.cityCode == "48") {
            storeType = "AirPortSpot"
        } else {
            if (mData.storeType == "D") {
                storeType = "Campaign"
            } else if (mData.storeType == "C") {
                storeType = "PrivilegedSpot"
            } else if (mData.storeType == "P") {
                storeType = "OtherSpot"
            } else if (mData.storeType == "N") {
                storeType = "TouristSpot"
            } else {
                storeType = ""
            }
        }

        // Area names come from the bundled mt_area.json asset and are matched by city code.
        val areaList = FileUtil.getAssetJsonData(context!!, "mt_area.json")
        val model = Gson().fromJson(areaList, ListAreaModel::class.java)
        if (!mData.cityCode.isNullOrEmpty()) {
            val filter = model.mListCategory!!.filter { it.cityCode ==  mData.cityCode}

            var location: String?
            location = filter.first().cityName

            if (Utility.isZhtw()) {
                location = filter.first().cityNameZhtw
            } else if (Utility.isZhcn()) {
                location = filter.first().cityNameZhcn
            } else if (Utility.isKo()) {
                location = filter.first().cityNameKo
            } else if (Utility.isTl()) {
                location = filter.first().cityNameTl

            }
            // The logged value joins code, city name and store name with commas, for example
            // "S01,Tokyo,Cafe"; without a city code the city part is dropped.
            FirebaseAnalyticsHelper.logEvent(context!!, FirebaseAnalyticsHelper.CATEGORY_STORE,
                    mData.storeCode + "," + location + "," + mData.name, storeType)
        } else {
            FirebaseAnalyticsHelper.logEvent(context!!, FirebaseAnalyticsHelper.CATEGORY_STORE,
                    mData.storeCode + "," + mData.name, storeType)
        }

        val urls = ArrayList<String>()

        var path = ""
        // Store type "N" reads images from image/nav/, every other type from image/web/, both
        // under APP_DIR.
        if (mData.storeType == "N") {
            path = MotenaishiDGApplication.APP_DIR + File.separator + "image/nav/"
        } else {
            path = MotenaishiDGApplication.APP_DIR + File.separator + "image/web/"
        }
        // Only non-empty image1 to image10 names are added, in that order, so the pager can have
        // zero to ten pages.
        if (!mData.image1.isNullOrEmpty()) {
            urls.add(path + mData.image1)
        }

        if (!mData.image2.isNullOrEmpty()) {
            urls.add(path + mData.image2)
        }


        if (!mData.image3.isNullOrEmpty()) {
            urls.add(path + mData.image3)
        }

        if (!mData.image4.isNullOrEmpty()) {
            urls.add(path + mData.image4)
        }

        if (!mData.image5.isNullOrEmpty()) {
            urls.add(path + mData.image5)
        }

        if (!mData.image6.isNullOrEmpty()) {
            urls.add(path + mData.image6)
        }

        if (!mData.image7.isNullOrEmpty()) {
            urls.add(path + mData.image7)
        }

        if (!mData.image8.isNullOrEmpty()) {
            urls.add(path + mData.image8)
        }

        if (!mData.image9.isNullOrEmpty()) {
            urls.add(path + mData.image9)
        }

        if (!mData.image10.isNullOrEmpty()) {
            urls.add(path + mData.image10)
        }

        if (!mData.categorySmall.isNullOrEmpty()) {
            tv_store_category.text = mData.categorySmall
        }

        // The distance is shown only when GPS is on and both the current position and the store
        // position are known; with GPS on but no store coordinates, tv_distance is left as the
        // layout set it.
        if (Constant.GPS_ON && Constant.CURRENT_LAT != null && Constant.CURRENT_LON != null) {
            if (mData.latitude != null && mData.longitude != null) {
                val oldLocation = Location("")
                oldLocation.latitude = mData.latitude!!
                oldLocation.longitude = mData.longitude!!
                val newLocation = Location("")
                newLocation.latitude = Constant.CURRENT_LAT!!
                newLocation.longitude = Constant.CURRENT_LON!!
                val distance = oldLocation.distanceTo(newLocation)

                //cap nhat khoang cach
                val distanceText = String.format("%.01f", distance / 1000)

                tv_distance.text = context!!.resources.getString(R.string.text_distance, distanceText)
                tv_distance.visibility = View.VISIBLE

            }
        } else {
            tv_distance.visibility = View.GONE

        }

        // The indicator is hidden before the placeholder is added, so a store with zero or one
        // image shows no page dots.
        if (urls.size <= 1) {
            indicator.visibility = View.INVISIBLE
        }

        // A store with no images gets a single "no_image" entry so the pager still has one page.
        if(urls.isEmpty()) {
            urls.add("no_image")
        }

        //vg_thumbnail là tên của Viewpager được viết trong Layout
        vg_thumbnail.adapter = SlidingImageAdapter(context!!, urls)

        indicator.setViewPager(vg_thumbnail)

        // Both the coupon name and its start date are needed; otherwise the benefit card and the
        // coupon frame are both hidden.
        if (!mCouponName.isNullOrEmpty() && !mCouponStartDay.isNullOrEmpty()) {
            layout_benefit_description.visibility = View.VISIBLE
            tv_benefit_description.text = mCouponName
            tv_benefit_description.setOnClickListener {
                val bundle = Bundle()
                bundle.putSerializable("DATA", mData)
                val fragment = StorePreferentialContentFragment.newInstance(bundle)
                (activity as BaseActivity)
                        .addWithAnim(R.id.frame_tab, fragment)
            }
            // expireDate holds the parsed coupon start date and couponEndDate the store's
            // expireDate; both use Constant.dateSDF.
            val expireDate = Constant.dateSDF.parse(mCouponStartDay)
            val couponEndDate = Constant.dateSDF.parse(mData.expireDate)
            // Up to and including the end date the card stays visible: grey before the start date,
            // red from the start date on. With start 2 and end 10, day 1 is grey, days 2 to 10 are
            // red and day 11 hides the card.
            if (Utility.getCurrentDate().compareTo(couponEndDate) <= 0) {
                if (Utility.getCurrentDate().compareTo(expireDate) < 0) {
                    layout_benefit_description.setCardBackgroundColor(resources.getColor(R.color.colorGray))
                } else {
                    layout_benefit_description.setCardBackgroundColor(resources.getColor(R.color.colorRed))
                }
            } else {
                layout_benefit_description.visibility = View.GONE
                frame_coupon.visibility = View.GONE
            }
        } else {
            layout_benefit_description.visibility = View.GONE
            frame_coupon.visibility = View.GONE
        }

        if(mData.storeDetail != null) {
            // HTML is stripped and line breaks are removed, so the summary text reads as one run.
            val status = Utility.stripHtml(mData.storeDetail!!).replace("\n", "")
            tv_info.text = status
        }

        layout_info.setOnClickListener {
            val bundle = Bundle()
            bundle.putSerializable("DATA", mData)
            val fragment = InformationFragment.newInstance(bundle)
            (activity as BaseActivity)
                    .addWithAnim(R.id.frame_tab, fragment)
        }

        if (!mData.descriptionWeb.isNullOrEmpty()) {
            mData.descriptionWeb?.apply {
                // The web description stores line breaks as the two characters backslash and n;
                // they are turned into real newlines before display.
                val newDescriptionWeb = this.replace("\\n", "\n")
                tv_campaign_info.text = newDescriptionWeb
            }
        } else {
            tv_campaign_info.visibility = View.GONE
        }

        if (!mData.url.isNullOrEmpty()) {
            // The link label depends on store type: "C" and "D" get their own text, and other
            // types keep the layout's default label.
            if (mData.storeType == "C") {
                tv_url.text = getString(R.string.text_jcb_column)
            } else if (mData.storeType == "D") {
                tv_url.text = getString(R.string.text_campaign_url)
            }

            layout_url.setOnClickListener {
                if (activity != null) {

                    // Each external link asks for confirmation first; only the positive button
                    // starts an ACTION_VIEW intent for the stored URL.
                    activity!!.alert(getString(R.string.alert_open_weblink_content), getString(R.string.alert_open_weblink)) {
                        positiveButton(getString(R.string.text_yes)) {
                            val url = mData.url
                            val intent = Intent(Intent.ACTION_VIEW)
                            intent.data = Uri.parse(url)
                            startActivity(intent)
                        }
                        negativeButton(getString(R.string.text_no)) {

                        }
                    }.show()
                }
            }

            layout_url.visibility = View.VISIBLE
        } else {
            layout_url.visibility = View.GONE
        }

        if (!mData.urlWorlwide.isNullOrEmpty()) {
            if (mData.storeType == "N") {
                tv_url_worldwide.text = getString(R.string.label_url_worldwide)
                // For type "N" the worldwide label is also resized to the default text size, given
                // in pixels from the dimension resource.
                tv_url_worldwide.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.size_text_default))
            } else if (mData.storeType == "C"){
                tv_url_worldwide.text = getString(R.string.text_open_url)
            }

            layout_url_worldwide.setOnClickListener {
                if (activity != null) {

                    activity!!.alert(getString(R.string.alert_open_weblink_content), getString(R.string.alert_open_weblink)) {
                        positiveButton(getString(R.string.text_yes)) {
                            val url = mData.urlWorlwide
                            val intent = Intent(Intent.ACTION_VIEW)
                            intent.data = Uri.parse(url)
                            startActivity(intent)
                        }
                        negativeButton(getString(R.string.text_no)) {

                        }
                    }.show()
                }
            }
            layout_url_worldwide.visibility = View.VISIBLE
        } else {
            layout_url_worldwide.visibility = View.GONE
        }

        // A store counts as bookmarked when a bookmark record with its id exists
        val bookmarkRealm = Realm.getDefaultInstance()
        // mBookmarked is captured by the click listener below and flipped there, so the icon and
        // the Realm record are kept in step across taps.
        var mBookmarked = bookmarkRealm.where(BookmarkStoreIdModel::class.java)
                .equalTo("storeId", mData.storeId).findFirst() != null
        bookmarkRealm.close()
        if (mBookmarked) {
            img_bookmark.setImageResource(R.drawable.ic_bookmark_on)
        }

        // Each tap flips the icon, updates the local flag and then removes or writes the bookmark
        // record; updateStoreByStoreCode is called in both cases.
        img_bookmark.setOnClickListener {
            if (mBookmarked) {
                img_bookmark.setImageResource(R.drawable.ic_bookmark_off)
                mBookmarked = false
                BaseLocal.removeBookmark(mData.storeId)
            } else {
                img_bookmark.setImageResource(R.drawable.ic_bookmark_on)
                mBookmarked = true
                // The record holds only the store id; copyToRealmOrUpdate runs inside an explicit
                // transaction on a Realm that is closed right after.
                val bookmark = BookmarkStoreIdModel()
                bookmark.storeId = mData.storeId
                val realm = Realm.getDefaultInstance()
                realm.beginTransaction()
                realm.copyToRealmOrUpdate(bookmark)
                realm.commitTransaction()
                realm.close()
            }
            BaseLocal.updateStoreByStoreCode(mData)


        }

        // A store missing either coordinate hides the map entry; the branch below can still attach
        // a click listener to the hidden view.
        if(mData.latitude == null || mData.longitude == null) {
            map_location.visibility = View.GONE

        }


        // The same area 9 / city "48" pair used for the analytics label also hides the map entry.
        if(mData.cityCode == "48" && mData.areaCode == 9){
            map_location.visibility = View.GONE
        } else {
            map_location.setOnClickListener {
                // LAST_VIEW_MAP holds the time of the last confirmed map opening; if that was not
                // today, the user is asked first, and later taps the same day open the map
                // directly.
                if (!DateUtils.isToday(DGSharedPreferences.getPreferences(DGSharedPreferences.LAST_VIEW_MAP, 0L))) {
                    activity!!.alert(getString(R.string.alert_open_weblink_content), getString(R.string.alert_open_weblink)) {
                        positiveButton(getString(R.string.text_yes)) {
                            // save DateTime click
                            DGSharedPreferences.setPreferences(DGSharedPreferences.LAST_VIEW_MAP, System.currentTimeMillis())
                            if (Utility.isNetworkAvailable(context!!)) {
                                val fragment = MapFragment.newInstance(mData)
                                // On this path the map is added with the "MapStoreDetail" tag, and
                                // only when the host is StoreDetailActivity or MainActivity.
                                if (activity is StoreDetailActivity) {
                                    (activity as StoreDetailActivity)
                                            .addWithAnim(R.id.frame_tab, fragment, "MapStoreDetail")
                                } else if (activity is MainActivity) {
                                    (activity as MainActivity)
                                            .addWithAnim(R.id.frame_tab, fragment, "MapStoreDetail")
                                }
                            } else {
                                DialogHelper.showNoConnectionDialog(context!!)
                            }
                        }
                        negativeButton(getString(R.string.text_no)) {

                        }
                    }.show()
                } else {



                    if (Utility.isNetworkAvailable(context!!)) {


                        // On the same-day path the map is added through BaseActivity with no tag.
                        val fragment = MapFragment.newInstance(mData)
                        (activity as BaseActivity)
                                .addWithAnim(R.id.frame_tab, fragment)
                    } else {
                        // hien thi dialog thong bao ket noi
                        DialogHelper.showNoConnectionDialog(context!!)

                    }
                }


            }
        }

        // The badge shows privilege text for type "C", the recommendation text for "D" and is
        // hidden for all other types.
        if (mData.storeType == "C") {
            tv_type_previlege.text = getString(R.string.text_privilege_prefer_content)
            tv_type_previlege.setTextColor(Color.WHITE)
            tv_type_previlege.setBackgroundColor(Color.parseColor("#47ca8d"))
        } else if (mData.storeType == "D") {
            tv_type_previlege.text = getString(R.string.text_privilege_osusume)
            tv_type_previlege.setTextColor(Color.BLACK)
            tv_type_previlege.setBackgroundColor(Color.YELLOW)

        } else {
            tv_type_previlege.visibility = View.GONE
        }

    }

    interface OnStoreDetailFragmentInteractionListener {
        fun onStoreDetailFragmentInteraction()
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         *
         * @return A new instance of fragment ShopTopFragment.
         */
        fun newInstance(): ShopTopFragment {
            val fragment = ShopTopFragment()
            return fragment
        }

        /**
         * The bundle becomes the arguments read in onViewCreated: "DATA" as a store code String or
         * a serializable StoreModel, plus optional "coupon_name" and "coupon_start_date".
         */
        fun newInstance(bundle: Bundle): ShopTopFragment {
            val fragment = ShopTopFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

}
