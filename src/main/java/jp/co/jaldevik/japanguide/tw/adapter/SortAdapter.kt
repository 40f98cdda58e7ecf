/*
 * Lists sort labels and puts a check on the row at mSelectedPos. A tap moves the check there and
 * reports the row index through SortClick, so the order of items must match the sort codes the
 * receiver expects.
 */
package jp.co.jaldevik.japanguide.tw.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import jp.co.jaldevik.japanguide.tw.R

/**
 * Single-choice list of sort orders. The position is the sort code handed back through SortClick,
 * and the row at mSelectedPos carries the check mark.
 */
class SortAdapter(
    var items: ArrayList<String>,
    val context: Context?,
    var mSortClick: SortClick,
    var mSelectedPos: Int
) : RecyclerView.Adapter<FilterStoreTypeAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FilterStoreTypeAdapter.ViewHolder {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.item_filter_selected, parent, false)
        return FilterStoreTypeAdapter.ViewHolder(view)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: FilterStoreTypeAdapter.ViewHolder, position: Int) {
        val item = items[position]
        holder.itemView.tag = position
        holder.tvName.text = item
        // Example: with mSelectedPos 2, only the third row shows btnCheck. A value outside 0 until
        // items.size checks no row.
        if (position == mSelectedPos) {
            holder.btnCheck.visibility = View.VISIBLE
        } else {
            holder.btnCheck.visibility = View.GONE
        }

        // The selection is stored before the redraw so the new check mark appears. The callback
        // fires even when the selected row is clicked again.
        holder.itemView.setOnClickListener {
            // position is captured when the row is bound. Every row is rebound after each tap, so
            // each listener holds its row's current index.
            mSelectedPos = position
            notifyDataSetChanged()
            mSortClick.onSortClick(position)
        }
    }

    interface SortClick {
        fun onSortClick(position: Int)
    }
}
