/*
 * Binds a list of StoreModel entries to RecyclerView rows, each showing a thumbnail, an optional
 * coupon label and a name. getItemViewType returns the item type for every position, so
 * onCreateViewHolder inflates item_coupon_store and onBindViewHolder can cast every holder to
 * ItemHolder. Thumbnails load through Glide from files under MotenaishiDGApplication.APP_DIR.
 * Tapping a row opens StoreDetailActivity with the store and logs a campaign event. The context
 * given to the constructor is used for inflation, Glide and click handling, so it must be
 * non-null, and it must be a BaseActivity when a row is tapped.
 */
package jp.co.jaldevik.japanguide.tw.adapter

import android.content.Context
import android.content.Intent
import android.os.Bundle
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
import jp.co.jaldevik.japanguide.tw.MotenaishiDGApplication
import jp.co.jaldevik.japanguide.tw.R
import jp.co.jaldevik.japanguide.tw.model.local.StoreModel
import jp.co.jaldevik.japanguide.tw.ui.storeDetail.StoreDetailActivity
import jp.co.jaldevik.japanguide.tw.ui.tracking.FirebaseAnalyticsHelper

class CampainListAdapter(
    var listStore: List<StoreModel?>,
    var context: Context?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * getItemViewType returns this value for every row, and onCreateViewHolder compares the view
     * type against it to pick the store layout.
     */
    private var VIEW_TYPE_ITEM = 0
    private val VIEW_TYPE_LOADING = 1


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType === VIEW_TYPE_ITEM) {
            val view: View = LayoutInflater.from(context).inflate(
                R.layout.item_coupon_store,
                parent, false
            )
            ItemHolder(view)
        } else {
            // Any other view type gets the progress layout, which is inflated with the parent's
            // context rather than the adapter's.
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_progress, parent, false)
            LoadingViewHolder(view)
        }
    }

    override fun getItemCount(): Int {
        // The row count follows listStore and includes null entries, which are counted but get no
        // binding.
        return if (listStore == null) 0 else listStore!!.size
    }

    override fun getItemViewType(position: Int): Int {
        return VIEW_TYPE_ITEM
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // RecyclerView only passes positions below getItemCount, so the index stays within
        // listStore.
        val item: StoreModel? = listStore!![position]
        // This cast holds because getItemViewType yields VIEW_TYPE_ITEM for every position, so
        // onCreateViewHolder only builds ItemHolder instances.
        val holder = holder as ItemHolder
        // For a null entry, all binding is skipped, so the row keeps whatever its holder last
        // displayed.
        if (item != null) {
            if (!item.image1.isNullOrEmpty()) {

                // Store type "N" reads from the image/nav folder and every other type reads from
                // image/web. For example, image1 "a.jpg" with type "N" loads APP_DIR +
                // File.separator + "image/nav/a.jpg".
                if (item?.storeType == "N") {
                    // The noimage drawable shows while the file loads, and it stays if the file
                    // cannot be loaded.
                    Glide.with(context!!)
                        .applyDefaultRequestOptions(
                            RequestOptions().placeholder(R.drawable.noimage)
                                .error(R.drawable.noimage)
                        )
                        .load(
                            MotenaishiDGApplication.APP_DIR + File.separator
                                    + "image/nav/" + item?.image1
                        )
                        .into(holder.imgThumbnail)
                } else {
                    Glide.with(context!!)
                        .applyDefaultRequestOptions(
                            RequestOptions().placeholder(R.drawable.noimage)
                                .error(R.drawable.noimage)
                        )
                        .load(
                            MotenaishiDGApplication.APP_DIR + File.separator
                                    + "image/web/" + item?.image1
                        )
                        .into(holder.imgThumbnail)
                }

            } else {
                // With no image file name, the placeholder drawable loads directly, which also
                // replaces any thumbnail a recycled holder still shows.
                Glide.with(context!!).load(R.drawable.noimage).into(holder.imgThumbnail)
            }

            // With no label, the view is set to GONE rather than INVISIBLE, so it takes up no
            // space in the row.
            if (!item.couponLabel.isNullOrEmpty()) {
                holder.benefitDescript.text = item.couponLabel
                holder.benefitDescript.visibility = View.VISIBLE
            } else
                holder.benefitDescript.visibility = View.GONE

            // The English name takes priority over name. If both are empty, the text is cleared.
            if (!item.nameEn.isNullOrEmpty())
                holder.storeName.text = item.nameEn
            else if (!item.name.isNullOrEmpty())
                holder.storeName.text = item.name
            else
                holder.storeName.text = ""

            // The listener captures this item, so it is set again on every bind to replace the one
            // from the holder's previous position.
            holder.itemView.setOnClickListener {
                val intent = Intent(context, StoreDetailActivity::class.java)
                val bundle = Bundle()
                // The whole StoreModel is passed as a Serializable extra under "DATA", together
                // with the top-detail screen name and a flag that hides the toolbar.
                bundle.putSerializable("DATA", item)
                bundle.putString("SCREEN_NAME", StoreDetailActivity.SCREEN_TOP_DETAIL)
                bundle.putBoolean("show_toolbar", false)
                intent.putExtras(bundle)
                (context as BaseActivity)?.let { it.startActivity(intent) }

                //Firebase
                context.let {
                    // The event is logged after the activity starts. Its label is storeCode
                    // followed by "_From pop-up", so code 123 gives "123_From pop-up".
                    FirebaseAnalyticsHelper.logEvent(
                        it!!,
                        FirebaseAnalyticsHelper.CATEGORY_CAMPAIN,
                        item?.storeCode+"_"+"From pop-up"
                    )
                } //END Firebase
            }

        }
    }

    /**
     * Holds the progress-bar row that onCreateViewHolder builds for any non-item view type.
     */
    private inner class LoadingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var progressBar: ProgressBar

        init {
            progressBar = itemView.findViewById(R.id.progressBar1)
        }
    }

    /**
     * Looks up the three row views once per inflated row, so binding does not search the layout
     * again.
     */
    class ItemHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imgThumbnail = view.findViewById<ImageView>(R.id.img_store_thumbnail)
        val benefitDescript = view.findViewById<TextView>(R.id.tv_benefit_description)
        val storeName = view.findViewById<TextView>(R.id.tv_store_name)
    }

    private fun showLoadingView(viewHolder: LoadingViewHolder, position: Int) {
    }
}
