package jp.co.jaldevik.japanguide.tw.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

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
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        const val TYPE_NORMAL: Int = 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.item_filter_selected, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        holder.itemView.tag = position
        when (holder) {
            is ViewHolder -> {
                holder.tvName.text = item
                if (position == mSelectedPos) {
                    holder.btnCheck.visibility = View.VISIBLE
                } else {
                    holder.btnCheck.visibility = View.GONE
                }
            }
        }

        // The selection is stored before the redraw so the new check mark appears. The callback
        // fires even when the selected row is clicked again.
        holder.itemView.setOnClickListener {
            mSelectedPos = position
            notifyDataSetChanged()
            mSortClick.onSortClick(position)
        }
    }

    override fun getItemViewType(position: Int): Int {
        when (position) {
            else -> return TYPE_NORMAL
        }
    }

    /**
     * ViewHolder
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var tvName = view.findViewById<TextView>(R.id.tv_name)
        var btnCheck = view.findViewById<ImageView>(R.id.btn_check)
    }

    interface SortClick {
        fun onSortClick(position: Int)
    }
}
