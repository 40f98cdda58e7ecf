/*
 * Fills a RecyclerView of bookmarked stores in which each list entry is a group of
 * StoreShotageModel records shown as one row. onCreateViewHolder inflates item_search_store into
 * an ItemHolder that looks up the row's views once, and onBindViewHolder fills them. The thumbnail
 * and the row tap use the group's first record, while the badge, name, category and distance use
 * the record with the earliest expireDate. Both tap handlers cast context to BaseActivity and put
 * a fragment into fl_container, so context must be that activity. Distance reads the shared GPS
 * fields in Constant.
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
 * ブックマークした店舗一覧の表示を制御するアダプター
 */
class BookmarkListAdapter(
        var listStore:Array<List<StoreShotageModel>>,
        var context: Context?
) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_search_store, parent, false)
        return ItemHolder(view)
    }

    override fun getItemCount(): Int {
        // Counts groups, not records, so a group of several coupons still takes one row.
        return listStore.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Every group must hold at least one record, because itemPos[0] throws on an empty list.
        val itemPos = listStore.get(position)
        val h = holder as ItemHolder

        if (!itemPos[0].image1.isNullOrEmpty()) {
            // storeType "N" loads from the image/nav folder under APP_DIR, and any other value,
            // null included, loads from image/web; a missing file shows noimage.
            if (itemPos[0].storeType.equals("N")) {
                Glide.with(context!!)
                        .applyDefaultRequestOptions(RequestOptions()
                                .placeholder(R.drawable.noimage)
                                .error(R.drawable.noimage))
                        .load(MotenaishiDGApplication.APP_DIR + File.separator + "image/nav/" + itemPos[0].image1)
                        .into(h.imgThumbnail)
            } else {
                Glide.with(context!!)
                        .applyDefaultRequestOptions(RequestOptions()
                                .placeholder(R.drawable.noimage)
                                .error(R.drawable.noimage))
                        .load(MotenaishiDGApplication.APP_DIR + File.separator + "image/web/" + itemPos[0].image1)
                        .into(h.imgThumbnail)
            }

        } else {
            // Loading noimage here also replaces any picture left in a recycled holder.
            Glide.with(context!!).load(R.drawable.noimage).into(h.imgThumbnail)
        }

        // Picks the record whose coupon ends first; Kotlin's sortedBy places records with a null
        // expireDate before all others.
        val item = itemPos.sortedBy { it.expireDate }[0]

        // 特典マーク
        if (!item.couponLabel.isNullOrEmpty()) {
            // Both dates are parsed with Constant.dateSDF, so they must be present and in its
            // format for the badge to be decided.
            val mulStartDate = Constant.dateSDF.parse(item.couponStartDate)
            val mulExpire = Constant.dateSDF.parse(item.expireDate)

            // A coupon past its expiry hides the badge entirely.
            if (Utility.getCurrentDate() > mulExpire) {
                h.benefitDescriptLayout.visibility = View.GONE
            } else if (Utility.getCurrentDate() >= mulStartDate && Utility.getCurrentDate() <= mulExpire) {
                // 解止していく

                h.benefitDescript.text = item.couponLabel

                // Red marks an active coupon; the window includes both the start and the expiry
                // instants.
                h.benefitDescriptLayout.setCardBackgroundColor(context!!.resources.getColor(R.color.colorRed))

                h.benefitDescriptLayout.visibility = View.VISIBLE

                // The listener is set on every bind, so a recycled holder never keeps another
                // store's code.
                h.benefitDescriptLayout.setOnClickListener {
                    val data = Bundle()
                    data.putString("DATA", item.storeCode)
                    data.putString("SCREEN_NAME",
                            StoreDetailActivity.SCREEN_STORE_PREFERENTIAL_CONTENT)
                    val replaceFragment = StorePreferentialContentFragment.newInstance(data)
                    (context as BaseActivity).addWithAnim(R.id.fl_container,
                            replaceFragment)
                }
            } else if (Utility.getCurrentDate() < mulStartDate){
                // ロックする

                h.benefitDescript.text = item.couponLabel

                // Gray marks a coupon that has not started yet, but the badge still opens the same
                // content screen.
                h.benefitDescriptLayout.setCardBackgroundColor(context!!.resources.getColor(R.color.colorGray))

                h.benefitDescriptLayout.visibility = View.VISIBLE

                h.benefitDescriptLayout.setOnClickListener {
                    val data = Bundle()
                    data.putString("DATA", item.storeCode)
                    data.putString("SCREEN_NAME",
                            StoreDetailActivity.SCREEN_STORE_PREFERENTIAL_CONTENT)
                    val replaceFragment = StorePreferentialContentFragment.newInstance(data)
                    (context as BaseActivity).addWithAnim(R.id.fl_container,
                            replaceFragment)
                }
            } else {
                h.benefitDescriptLayout.visibility = View.GONE
            }
        } else {
            // Hiding explicitly is needed because a recycled holder may still show a badge from an
            // earlier row.
            h.benefitDescriptLayout.visibility = View.GONE
        }

        // 店舗名
        if (!item.nameEn.isNullOrEmpty()) {
            // The English name wins over name, and the empty fallback clears text left by a
            // recycled row.
            h.storeName.text = item.nameEn
        } else {
            if (!item.name.isNullOrEmpty()) {
                h.storeName.text = item.name
            } else {
                h.storeName.text = ""
            }
        }

        // 分類
        if (!item.categorySmall.isNullOrEmpty()) {
            h.smallCategory.text = item.categorySmall
            h.smallCategory.visibility = View.VISIBLE
        } else {
            // INVISIBLE keeps the category's space, so the row layout does not shift when it is
            // missing.
            h.smallCategory.visibility = View.INVISIBLE
        }

        // 距離
        if (Constant.GPS_ON && Constant.CURRENT_LAT != null && Constant.CURRENT_LON != null) {
            if (item.latitude != null && item.longitude != null) {
                var storeLoc = Location("")
                storeLoc.latitude = item.latitude!!
                storeLoc.longitude = item.longitude!!

                var curLoc = Location("")
                curLoc.latitude = Constant.CURRENT_LAT!!
                curLoc.longitude = Constant.CURRENT_LON!!

                // distanceTo returns metres as a Float.
                val distanceInMeters = storeLoc.distanceTo(curLoc)

                // Float division gives kilometres to one decimal, e.g. 1534 m becomes 1.534 and is
                // shown as "1.5".
                var dis: String = String.format("%.01f", distanceInMeters / 1000)

                h.tvDistance.text = context!!.resources.getString(R.string.text_distance, dis)

                h.tvDistance.visibility = View.VISIBLE
            } else {
                h.tvDistance.visibility = View.GONE
            }
        } else {
            h.tvDistance.visibility = View.GONE
        }


        // 店舗詳細トップページフラガメント
        holder.itemView.setOnClickListener {
            val data = Bundle()

            // The row tap sends the first record's code and coupon fields, not those of the sorted
            // item, and adds coupon keys only when they are non-empty.
            data.putString("DATA", itemPos[0].storeCode)

            if (!itemPos[0].couponLabel.isNullOrEmpty()) {
                data.putString("coupon_name", itemPos[0].couponLabel)
            }

            if (!itemPos[0].couponStartDate.isNullOrEmpty()) {
                data.putString("coupon_start_date", itemPos[0].couponStartDate)
            }

            data.putString("SCREEN_NAME", StoreDetailActivity.SCREEN_TOP_DETAIL)

            val replaceFragment = ShopTopFragment.newInstance(data)
            (context as BaseActivity).replaceWithAnim(R.id.fl_container, replaceFragment, true)
        }
    }

    /**
     * Keeps the row's views so onBindViewHolder avoids repeated findViewById calls.
     */
    class ItemHolder(view: View) : RecyclerView.ViewHolder(view) {

        val imgThumbnail: ImageView = view.findViewById<ImageView>(R.id.img_store_thumbnail)
        val benefitDescript: TextView = view.findViewById(R.id.tv_benefit_description)
        val benefitDescriptLayout: CardView = view.findViewById(R.id.layout_benefit_description)
        val storeName: TextView = view.findViewById<TextView>(R.id.tv_store_name)
        val smallCategory: TextView = view.findViewById(R.id.tv_store_category)
        val tvDistance:TextView = view.findViewById(R.id.tv_distance)
    }
}
