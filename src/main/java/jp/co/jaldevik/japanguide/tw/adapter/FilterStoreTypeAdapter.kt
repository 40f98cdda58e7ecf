/*
 * Shows store types by their plain name, with a check mark on the row whose code matches
 * mSelectedType. A tap stores the tapped type in mSelectedType, passes it and its position to
 * TypeClick, and then redraws all rows. Because of this order, the callback already sees the
 * updated selection.
 */
package jp.co.jaldevik.japanguide.tw.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import jp.co.jaldevik.japanguide.tw.R
import jp.co.jaldevik.japanguide.tw.model.local.StoreTypeModel

class FilterStoreTypeAdapter(
    var items: ArrayList<StoreTypeModel>,
    val context: Context?,
    var mTypeClick: TypeClick,
    var mSelectedType: StoreTypeModel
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
                // The name is shown as stored, with no per-language choice of field.
                holder.tvName.text = item.name
                // Rows are matched by code, not identity. Both branches set visibility because
                // recycled holders keep earlier state.
                if (item.code == mSelectedType.code) {
                    holder.btnCheck.visibility = View.VISIBLE
                } else {
                    holder.btnCheck.visibility = View.GONE
                }
            }
        }

        holder.itemView.setOnClickListener {
            // Every tap, including one on the already-selected row, updates the selection, fires
            // the callback and redraws.
            mSelectedType = item
            mTypeClick.onTypeClick(item, position)
            notifyDataSetChanged()
        }
    }

    /**
     * Always returns TYPE_NORMAL, since the when has only an else branch.
     */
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

    interface TypeClick {
        fun onTypeClick(item: StoreTypeModel, position: Int)
    }
}
