/*
 * Shows a list of areas in a RecyclerView, one row layout per area, with a check mark only on the
 * row whose cityCode matches mSelectedArea. Binding and click handling share mSelectedArea. A tap
 * stores the tapped area there, asks for every row to be redrawn so the old check clears, and then
 * passes the area and its position to the AreaClick callback.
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
import jp.co.jaldevik.japanguide.tw.model.local.AreaModel
import jp.co.jaldevik.japanguide.tw.utility.Utility

/**
 * mSelectedArea is matched by cityCode rather than by identity, so a separate AreaModel with the
 * same code still shows as selected.
 */
class FilterAreaAdapter(
    var items: ArrayList<AreaModel>,
    val context: Context?,
    var mAreaClick: AreaClick,
    var mSelectedArea: AreaModel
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
                when {
                    // The first of these Utility checks that returns true picks which name field
                    // is shown; if none does, cityNameEn is used.
                    Utility.isZhtw() -> holder.tvName.text = item.cityNameZhtw
                    Utility.isZhcn() -> holder.tvName.text = item.cityNameZhcn
                    Utility.isKo() -> holder.tvName.text = item.cityNameKo
                    Utility.isTl() -> holder.tvName.text = item.cityNameTl
                    else -> holder.tvName.text = item.cityNameEn
                }
                // Both branches set visibility because recycled holders keep the last row's state;
                // without the else branch a reused view could keep a stale check.
                if (item.cityCode == mSelectedArea.cityCode) {
                    holder.btnCheck.visibility = View.VISIBLE
                } else {
                    holder.btnCheck.visibility = View.GONE
                }
            }
        }

        holder.itemView.setOnClickListener {
            // The selection is replaced before notifyDataSetChanged, so the rebind that follows
            // draws the check on the tapped row only.
            mSelectedArea = item
            notifyDataSetChanged()
            mAreaClick.onAreaClick(item, position)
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

    interface AreaClick {
        fun onAreaClick(item: AreaModel, position: Int)
    }
}
