/*
 * Lists RegionModel entries as city rows, each with a code, a name and a download button. Tapping
 * a row does four things: it records that row's position as selected, rebinds every row, notifies
 * the RegionItemClick listener and saves the region id as the stored area code. setSelected makes
 * the same selection from code but does not save anything. Pressing the download button switches
 * its icon to the pause image and passes the region to onDownload. Both view types inflate
 * item_city, and getItemViewType always returns TYPE_NORMAL.
 */
package jp.co.jaldevik.japanguide.tw.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import java.util.ArrayList

import jp.co.jaldevik.japanguide.tw.R
import jp.co.jaldevik.japanguide.tw.model.local.RegionModel
import jp.co.jaldevik.japanguide.tw.utility.DGSharedPreferences

class CityListAdapter(
    var items: ArrayList<RegionModel>,
    var context: Context?, var itemClickListener: RegionItemClick
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    companion object {
        const val TYPE_NORMAL = 1
        const val TYPE_HIGHLIGHT = 2
    }

    /**
     * Position of the most recently chosen row, set both by row taps and by setSelected.
     */
    private var selectedPos = 0

    /**
     * Callback supplied by the host to react when a row is chosen or a download is requested.
     */
    interface RegionItemClick {
        fun onClick(item: RegionModel)
        fun onDownload(item: RegionModel)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        if (viewType == TYPE_NORMAL) {
            val view: View = LayoutInflater.from(context).inflate(R.layout.item_city, parent, false)
            return ViewHolder(view)
        } else {
            val view: View = LayoutInflater.from(context).inflate(R.layout.item_city, parent, false)
            return HighlightViewHolder(view)
        }

    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item: RegionModel = items[position]
        // The tag holds the bound position, so the click listener reads the row's index at the
        // moment of the tap.
        holder.itemView.tag = position
        if (holder is ViewHolder) {
            // The region code goes into the tv_name_en view and the name goes into tv_name_jp.
            holder.tvNameEn.text = item.code
            holder.tvNameJp.text = item.name
            holder.btnDownload.setOnClickListener {
                // The icon changes first, before onDownload receives the region.
                holder.btnDownload.setImageResource(R.drawable.temp_download_pause)
                itemClickListener.onDownload(item)
            }
        } else if (holder is HighlightViewHolder) {

        }
        holder.itemView.setOnClickListener {
            selectedPos = holder.itemView.tag as Int
            // Every row is rebound so that all rows pick up the new selectedPos.
            notifyDataSetChanged()
            itemClickListener.onClick(item)
            // This runs after the listener is notified. A region whose id is null throws here.
            DGSharedPreferences.setPreferences(DGSharedPreferences.KEY_AREA_CODE, item?.id!!)
        }

    }

    /**
     * pos must be a valid index into items, or items.get throws. Unlike a tap, this does not save
     * the area code.
     */
    fun setSelected(pos: Int) {
        selectedPos = pos
        notifyDataSetChanged()
        itemClickListener?.onClick(items.get(pos))
    }

    override fun getItemViewType(position: Int): Int {
        return TYPE_NORMAL
    }


    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var tvNameEn = view.findViewById<TextView>(R.id.tv_name_en)
        var tvNameJp = view.findViewById<TextView>(R.id.tv_name_jp)
        var btnDownload = view.findViewById<ImageButton>(R.id.btn_download)
        var btnResume = view.findViewById<ImageButton>(R.id.btn_resume)

    }

    class HighlightViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var btnDownload = view.findViewById<ImageButton>(R.id.btn_download)
        var btnResume = view.findViewById<ImageButton>(R.id.btn_resume)

    }

}
