/*
 * Adapts store search results for a RecyclerView, where each position holds all records for one
 * store, or null to mark a loading row at that spot. getItemViewType reads that null to pick a
 * view type, onCreateViewHolder inflates the matching layout, and onBindViewHolder fills item rows
 * from the list's first record and its earliest-expiring coupon. Binding reads shared state in
 * Constant (date format, GPS flag, current coordinates). Clicks open detail fragments by casting
 * the adapter's context to BaseActivity and calling addWithAnim, so that context must be a
 * BaseActivity.
 */
package jp.co.jaldevik.japanguide.tw.adapter

import android.content.Context
import android.location.Location
import android.os.Bundle
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import java.io.File

import jp.co.jaldevik.japanguide.tw.BaseActivity
import jp.co.jaldevik.japanguide.tw.Constant
import jp.co.jaldevik.japanguide.tw.MotenaishiDGApplication
import jp.co.jaldevik.japanguide.tw.R
import jp.co.jaldevik.japanguide.tw.model.local.StoreShotageModel
import jp.co.jaldevik.japanguide.tw.ui.storeDetail.ShopTopFragment
import jp.co.jaldevik.japanguide.tw.ui.storeDetail.StoreDetailActivity
import jp.co.jaldevik.japanguide.tw.ui.storeDetail.StorePreferentialContentFragment
import jp.co.jaldevik.japanguide.tw.utility.Utility

/**
 * Each non-null element groups the records of one store; the first record supplies the thumbnail,
 * name, category and coordinates, while the whole list is searched for the coupon.
 */
class StoreListAdapter(var listStore: Array<out List<StoreShotageModel>?>, var context: Context?)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View type codes: getItemViewType returns 0 for store rows and 1 for null (loading) slots.
     */
    private var VIEW_TYPE_ITEM = 0
    private val VIEW_TYPE_LOADING = 1
    
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == VIEW_TYPE_ITEM) {
            // Store rows inflate with the adapter's context, loading rows with the parent's
            // context.
            val view = LayoutInflater.from(context).inflate(R.layout.item_search_store, parent, false)
            ItemHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_progress, parent, false)
            LoadingViewHolder(view)
        }
    }

    override fun getItemCount(): Int {
        // Null loading slots count toward the total, so they get positions like store rows.
        return listStore?.size ?: 0
    }

    override fun getItemViewType(position: Int): Int {
        // Any non-null list, even an empty one, becomes an item row, and binding then reads
        // item[0], so non-null lists must hold at least one record.
        return if (listStore[position] == null) {
            VIEW_TYPE_LOADING
        } else {
            VIEW_TYPE_ITEM
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (getItemViewType(position) == VIEW_TYPE_ITEM) {
            val item = listStore[position]
            val mHolder = holder as ItemHolder
            /**************************** Store thumbnail ****************************/

            if (item!![0].image1.isNullOrEmpty()) {
                // A store without image1 shows the bundled noimage drawable.
                Glide.with(context!!)
                    .load(R.drawable.noimage)
                    .into(mHolder.imgThumbnail)
            } else {
                // storeType "N" loads from the image/nav folder under APP_DIR, any other type from
                // image/web; for example image1 "a.jpg" with type "N" resolves to APP_DIR +
                // "/image/nav/a.jpg". Both branches use noimage as placeholder and on load error.
                if (item[0].storeType == "N") {
                    val options: RequestOptions = RequestOptions()
                        .placeholder(R.drawable.noimage)
                        .error(R.drawable.noimage)
                    Glide.with(context!!).applyDefaultRequestOptions(options)
                        .load(MotenaishiDGApplication.APP_DIR +
                                File.separator + "image/nav/" + item[0].image1)
                        .into(mHolder.imgThumbnail)
                } else {
                    val options: RequestOptions = RequestOptions()
                        .placeholder(R.drawable.noimage)
                        .error(R.drawable.noimage)
                    Glide.with(context!!).applyDefaultRequestOptions(options)
                        .load(MotenaishiDGApplication.APP_DIR +
                                File.separator + "image/web/" + item[0].image1)
                        .into(mHolder.imgThumbnail)
                }
            }


            /**************************** Coupon status ****************************/

            val couponItem = item.sortedBy { Constant.dateSDF.parse(it.expireDate) }[0]
            // couponItem is the record whose expireDate parses earliest, so every record's
            // expireDate must parse with Constant.dateSDF. Only that record drives the badge and
            // the coupon extras passed on row click.
            if (couponItem.couponLabel.isNullOrEmpty()) {
                //Hide Layout
                mHolder.benefitDescriptLayout.visibility = View.GONE
            } else {
                val getCouponStartDate = Constant.dateSDF.parse(couponItem.couponStartDate)
                val getExpireDate = Constant.dateSDF.parse(couponItem.expireDate)
                // The badge shows only while the current date is not after the expiry; being equal
                // to it still counts as valid.
                if (Utility.getCurrentDate().compareTo(getExpireDate) <= 0) {
                    // Between start and expiry inclusive the coupon is active and the badge is
                    // drawn red.
                    if (Utility.getCurrentDate().compareTo(getCouponStartDate) >= 0 &&
                            Utility.getCurrentDate().compareTo(getExpireDate) <= 0) {
                            mHolder.benefitDescript.text = couponItem.couponLabel
                            mHolder.benefitDescriptLayout.setCardBackgroundColor(context!!.resources
                                .getColor(R.color.colorRed))
                        mHolder.benefitDescriptLayout.visibility = View.VISIBLE
                        // Tapping the badge opens the preferential-content fragment for this
                        // store's code, bypassing the row's own click handler.
                        mHolder.benefitDescriptLayout.setOnClickListener {
                            val getData = Bundle()
                            getData.putString("DATA", couponItem.storeCode)
                            getData.putString("SCREEN_NAME",
                                StoreDetailActivity.SCREEN_STORE_PREFERENTIAL_CONTENT)
                            val getIntent =
                                StorePreferentialContentFragment.newInstance(
                                    getData
                                )
                            (context as BaseActivity)
                                .addWithAnim(
                                    R.id.layoutContainer,
                                    getIntent
                                )
                        }
                    } else if (Utility.getCurrentDate().compareTo(getCouponStartDate) < 0) {
                        // A coupon whose start lies ahead is still announced, but with a gray
                        // badge.
                        mHolder.benefitDescript.text = couponItem.couponLabel
                        mHolder.benefitDescriptLayout.setCardBackgroundColor(context!!.resources
                            .getColor(R.color.colorGray))
                        mHolder.benefitDescriptLayout.visibility = View.VISIBLE
                        mHolder.benefitDescriptLayout.setOnClickListener {
                            val getData = Bundle()
                            getData.putString("DATA", couponItem.storeCode)
                            getData.putString("SCREEN_NAME", StoreDetailActivity.SCREEN_STORE_PREFERENTIAL_CONTENT)
                            val getIntent = StorePreferentialContentFragment.newInstance(
                                getData
                            )
                            (context as BaseActivity)
                                .addWithAnim(R.id.layoutContainer, getIntent)
                        }
                    } else {
                        //Hide Layout
                        mHolder.benefitDescriptLayout.visibility = View.GONE
                    }
                } else {
                    //Hide Layout
                    mHolder.benefitDescriptLayout.visibility = View.GONE
                }
            }

            /**************************** Store name ****************************/
            if (!item[0].nameEn.isNullOrEmpty()) {
                // Name falls back from nameEn to name, then to an empty string, so a recycled row
                // never keeps a previous store's name.
                mHolder.storeName.text = item[0].nameEn
            } else if (!item[0].name.isNullOrEmpty()) {
                mHolder.storeName.text = item[0].name
            } else {
                mHolder.storeName.text = ""
            }

            /**************************** Small category ****************************/
            if (!item[0].categorySmall.isNullOrEmpty()) {
                mHolder.smallCategory.text = item[0].categorySmall
                mHolder.smallCategory.visibility = View.VISIBLE
            } else {
                // INVISIBLE, unlike GONE, keeps the category's space so the row layout does not
                // shift.
                mHolder.smallCategory.visibility = View.INVISIBLE
            }

            /**************************** Distance ****************************/
            if (Constant.GPS_ON && Constant.CURRENT_LAT != null && Constant.CURRENT_LON != null) {
                // Distance needs GPS enabled, a known current position and coordinates on the
                // store's first record; otherwise the field is hidden.
                if (item[0].latitude != null && item[0].longitude != null) {
                    val startPoint = Location("")
                    startPoint.latitude = item[0].latitude!!
                    startPoint.longitude = item[0].longitude!!

                    val endPoint = Location("")
                    endPoint.latitude = Constant.CURRENT_LAT!!
                    endPoint.longitude = Constant.CURRENT_LON!!

                    // distanceTo returns metres as a Float.
                    val getDistance = startPoint.distanceTo(endPoint)
                    // Converted to kilometres with one decimal, e.g. 2345.6 m becomes "2.3".
                    // String.format uses the default locale, so the separator may be a comma.
                    val getDistanceShort = String.format("%.01f", getDistance / 1000)
                    mHolder.tvDistance.text = context!!.resources
                        .getString(R.string.text_distance, "$getDistanceShort")
                    mHolder.tvDistance.visibility = View.VISIBLE
                } else {
                    mHolder.tvDistance.visibility = View.GONE
                }
            } else {
                // Hiding explicitly clears any distance left from a recycled row.
                mHolder.tvDistance.visibility = View.GONE
            }


            /**************************** Event handler ****************************/
            mHolder.itemView.setOnClickListener {
                // Row click opens ShopTopFragment with the store code, adding coupon name and
                // start date only when non-empty; these come from the earliest-expiring coupon
                // even when its badge is hidden as expired.
                val getIntent = Bundle()
                getIntent.putString("DATA", item[0].storeCode)
                if (!couponItem.couponLabel.isNullOrEmpty()) {
                    getIntent.putString("coupon_name", couponItem.couponLabel)
                }
                if (!couponItem.couponStartDate.isNullOrEmpty()) {
                    getIntent.putString("coupon_start_date", couponItem.couponStartDate)
                }
                getIntent.putString("SCREEN_NAME", StoreDetailActivity.SCREEN_TOP_DETAIL)
                val getGoToPage = ShopTopFragment.newInstance(getIntent)
                (context as BaseActivity).addWithAnim(R.id.layoutContainer,
                    getGoToPage)
            }
        } else {
            // Loading slots are bound through showLoadingView.
            showLoadingView(holder as LoadingViewHolder, position)
        }
    }

    /**
     * Does nothing to the holder, so the row shows item_progress exactly as inflated.
     */
    private fun showLoadingView(viewHolder: LoadingViewHolder, position: Int) {
    }

    /**
     * Holds the progress bar looked up from item_progress; the inner class can reach the adapter's
     * members.
     */
    private inner class LoadingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var progressBar: ProgressBar = itemView.findViewById<View>(R.id.progressBar1) as ProgressBar
    }

    /**
     * Looks up each child view once per inflated row, so rebinding a recycled row reuses these
     * references instead of searching the view tree again.
     */
    class ItemHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imgThumbnail = view.findViewById<ImageView>(R.id.img_store_thumbnail)
        val benefitDescript = view.findViewById<TextView>(R.id.tv_benefit_description)
        val benefitDescriptLayout = view.findViewById<CardView>(R.id.layout_benefit_description)
        val storeName = view.findViewById<TextView>(R.id.tv_store_name)
        val smallCategory = view.findViewById<TextView>(R.id.tv_store_category)
        val tvDistance = view.findViewById<TextView>(R.id.tv_distance)
    }
}
