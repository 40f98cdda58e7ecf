package jp.co.jaldevik.japanguide.tw.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import jp.co.jaldevik.japanguide.tw.R
import jp.co.jaldevik.japanguide.tw.model.local.StoreTypeModel
import jp.co.jaldevik.japanguide.tw.ui.main.MainActivity
import jp.co.jaldevik.japanguide.tw.ui.tracking.FirebaseAnalyticsHelper
import jp.co.jaldevik.japanguide.tw.utility.DGSharedPreferences
import jp.co.jaldevik.japanguide.tw.utility.DialogHelper
import jp.co.jaldevik.japanguide.tw.utility.Utility
import org.jetbrains.anko.alert

/**
 * this class use to custom adapter top data
 *
 */

class TopDataAdapter(
    var items: ArrayList<StoreTypeModel>,
    var context: Context?,
    var mHeaderClick: TopDataAdapter.headerClick
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        const val TYPE_HEADER = 0
        const val TYPE_NORMAL = 1
    }

    /**
     * Called when RecyclerView needs a new {@link ViewHolder} of the given type to represent
     * an item.
     * @param parent The ViewGroup into which the new View will be added after it is bound to
     *               an adapter position.
     * @param viewType The view type of the new View.
     *
     * @return A new ViewHolder that holds a View of the given view type.
     */

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Any type other than TYPE_NORMAL gets the header layout.
        if (viewType == TYPE_NORMAL) {
            val view = LayoutInflater.from(context)
                .inflate(R.layout.item_top, parent, false)
            return ItemHolder(view)
        } else {
            val view = LayoutInflater.from(context)
                .inflate(R.layout.item_top_header, parent, false)
            return HeaderHolder(view)
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Called by RecyclerView to display the data at the specified position. This method should
     * update the contents of the {@link ViewHolder#itemView} to reflect the item at the given
     * position.
     *
     * Note that unlike {@link android.widget.ListView}, RecyclerView will not call this method
     * again if the position of the item changes in the data set unless the item itself is
     * invalidated or the new position cannot be determined. For this reason, you should only
     * use the <code>position</code> parameter while acquiring the related data item inside
     * this method and should not keep a copy of it. If you need the position of an item later
     * on (e.g. in a click listener), use {@link ViewHolder#getAdapterPosition()} which will
     * have the updated adapter position.
     *
     * Override @param holder The ViewHolder which should be updated to represent the contents of the
     *               item at the given position in the data set.
     * @param position The position of the item within the adapter's data set.
     */

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // For the header position this still reads items[0], so the list must hold a placeholder
        // entry at index 0.
        val item = items.get(position)
        if (holder is ItemHolder) {
            holder.tvName.text = item.name
            // A value of 0 means the item has no background resource, so a fixed rounded drawable
            // is used instead.
            if (item.mBackground != 0)
                Glide.with(context!!).load(item.mBackground).into(holder.imThumbnail)
            else
                Glide.with(context!!).load(R.drawable.bg_rounded_blue_light).into(holder.imThumbnail)

            // The listener captures the item bound here. Rebinding the holder replaces it, so a
            // recycled view never acts on a stale item.
            holder.itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // Only the "Map" entry switches tabs. Every other entry filters the list
                    // through MainActivity.
                    if (item.code == "Map") {

                        // ask before opening the map unless it was already viewed today
                        if (!DateUtils.isToday(DGSharedPreferences.getPreferences(DGSharedPreferences.LAST_VIEW_MAP, 0L))) {
                            context!!.alert(context!!.getString(R.string.alert_open_weblink_content),
                                context!!.getString(R.string.alert_open_weblink)) {
                                positiveButton(context!!.getString(R.string.text_yes)) {
                                    // The time is saved as soon as the user agrees, before the
                                    // network check. A failed attempt still skips the prompt for
                                    // the rest of the day.
                                    DGSharedPreferences.setPreferences(DGSharedPreferences.LAST_VIEW_MAP, System.currentTimeMillis())
                                    if (Utility.isNetworkAvailable(context!!)) {
                                        (context as MainActivity).activeTab(MainActivity.TAB.MAP.value)
                                        FirebaseAnalyticsHelper.logEvent(
                                            context!!,
                                            FirebaseAnalyticsHelper.CATEGORY_PAGE,
                                            "Map",
                                            "Top"
                                        )
                                    } else {
                                        DialogHelper.showNoConnectionDialog(context!!)
                                    }
                                }
                                // Declining saves nothing, so the prompt shows again on the next
                                // tap.
                                negativeButton(context!!.getString(R.string.text_no)) {

                                }
                            }.show()
                        } else {
                            // This repeats the accepted branch without the prompt, so both paths
                            // must change together.
                            if (Utility.isNetworkAvailable(context!!)) {
                                (context as MainActivity).activeTab(MainActivity.TAB.MAP.value)
                                FirebaseAnalyticsHelper.logEvent(
                                    context!!,
                                    FirebaseAnalyticsHelper.CATEGORY_PAGE,
                                    "Map",
                                    "Top"
                                )
                            } else {
                                DialogHelper.showNoConnectionDialog(context!!)
                            }

                        }


                    } else {
                        // Taps do nothing unless the adapter runs inside MainActivity, since
                        // filterCategory is defined there.
                        if (context != null && context is MainActivity) {
                            // Only the first matching code is logged. The area 9, city "48" case
                            // is logged only when the code is none of D, C, P or N. An item
                            // matching nothing is still filtered, just without an event.
                            if (item?.code.equals("D"))
                                FirebaseAnalyticsHelper.logEvent(
                                    context!!,
                                    FirebaseAnalyticsHelper.CATEGORY_PAGE,
                                    "CampaignList"
                                )
                            else if (item?.code.equals("C"))
                                FirebaseAnalyticsHelper.logEvent(
                                    context!!,
                                    FirebaseAnalyticsHelper.CATEGORY_PAGE,
                                    "PrivilegedSpotList"
                                )
                            else if (item?.code.equals("P"))
                                FirebaseAnalyticsHelper.logEvent(
                                    context!!,
                                    FirebaseAnalyticsHelper.CATEGORY_PAGE,
                                    "OtherSpotList"
                                )
                            else if (item?.code.equals("N"))
                                FirebaseAnalyticsHelper.logEvent(
                                    context!!,
                                    FirebaseAnalyticsHelper.CATEGORY_PAGE,
                                    "TouristSpotList"
                                )
                            else if (item != null && item.areaCode == 9 && item?.cityCode == "48")
                                FirebaseAnalyticsHelper.logEvent(
                                    context!!,
                                    FirebaseAnalyticsHelper.CATEGORY_PAGE,
                                    "AirPortSpotList"
                                )

                            (context as MainActivity).filterCategory(item)
                        }
                    }
                }

            });

        } else if (holder is HeaderHolder) {
            Glide.with(context!!).load(R.drawable.bg_japan).into(holder.imgThumbnail)
            // The event is logged first, then the host decides whether data needs updating.
            holder.mBtnUpdateData.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    FirebaseAnalyticsHelper.logEvent(context!!, FirebaseAnalyticsHelper.CATEGORY_UPDATE, "update button")
                    mHeaderClick.checkUpdateData()
                }
            })
        }
    }

    /**
     * Return the view type of the item at <code>position</code> for the purposes
     * of view recycling.
     *
     * <p>The default implementation of this method returns 0, making the assumption of
     * a single view type for the adapter. Unlike ListView adapters, types need not
     * be contiguous. Consider using id resources to uniquely identify item view types.
     *
     * @param position position to query
     * @return integer value identifying the type of the view needed to represent the item at
     * <code>position</code>. Type codes need not be contiguous.
     */

    override fun getItemViewType(position: Int): Int {
        // Position 0 is always the header, so items[0] only fills the header slot and its data is
        // never shown. An empty list shows no header at all.
        return if (position == 0) TYPE_HEADER else TYPE_NORMAL
    }

    /**
     * this class save item header of Top data fragment
     */

    class HeaderHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imgThumbnail = view.findViewById<ImageView>(R.id.img_header_thumbnail)
        val mBtnUpdateData = view.findViewById<TextView>(R.id.btn_update_data)
    }

    /**
     * this class save item of Top data fragment
     */

    class ItemHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvName = view.findViewById<TextView>(R.id.tv_name);
        val imThumbnail = view.findViewById<ImageView>(R.id.bg_thumbnail);
    }

    /**
     * Implemented by the owner of the list to handle the header's update button.
     */
    interface headerClick {
        fun checkUpdateData();
    }
}
