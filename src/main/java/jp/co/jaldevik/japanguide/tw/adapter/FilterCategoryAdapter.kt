/*
 * Shows categories with a localized name and a check mark, where selectedCat may be null, a
 * top-level category (parentId null) or a child category. A top-level selection checks the row
 * with its id. A child selection checks the row whose id equals its parentId, so the list marks
 * the parent of the chosen subcategory. With nothing selected, the row at position 0 is checked. A
 * tap always calls GenreLargeClick first. Only when the tapped id differs from the selection does
 * it replace selectedCat, redraw every row and log an analytics event.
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
import jp.co.jaldevik.japanguide.tw.model.local.CategoryModel
import jp.co.jaldevik.japanguide.tw.ui.tracking.FirebaseAnalyticsHelper
import jp.co.jaldevik.japanguide.tw.utility.Utility

class FilterCategoryAdapter(
    var items: ArrayList<CategoryModel>,
    val context: Context?,
    var mGenreLargeClick: GenreLargeClick,
    var selectedCat: CategoryModel?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        const val TYPE_NORMAL: Int = 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = when (viewType) {
            else -> {
                LayoutInflater.from(context)
                    .inflate(R.layout.item_filter_selected, parent, false)
            }
        }
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        holder.itemView.tag = position
        when (holder) {

            is ViewHolder -> {
                when {
                    // The first of these Utility checks that returns true picks the name field; if
                    // none does, nameEn is used.
                    Utility.isZhtw() -> holder.tvName.text = item.nameZhtw
                    Utility.isZhcn() -> holder.tvName.text = item.nameZhcn
                    Utility.isKo() -> holder.tvName.text = item.nameKo
                    Utility.isTl() -> holder.tvName.text = item.nameTl
                    else -> holder.tvName.text = item.nameEn
                }

                if (selectedCat != null) {
                    // For example, a selected child with id 12 and parentId 3 puts the check on
                    // the row whose id is 3. A selected top-level category with id 3 puts it on
                    // the same row.
                    if (selectedCat?.parentId == null) {
                        if (item.id == selectedCat?.id) {
                            holder.btnCheck.visibility = View.VISIBLE
                        } else {
                            holder.btnCheck.visibility = View.GONE
                        }
                    } else {
                        if (selectedCat?.parentId != null) {
                            if (item.id == selectedCat?.parentId) {
                                holder.btnCheck.visibility = View.VISIBLE
                            } else {
                                holder.btnCheck.visibility = View.GONE
                            }
                        }
                    }
                } else {
                    // With no selection the first row is marked, so the first item is treated as
                    // the default choice.
                    if (position == 0) {
                        holder.btnCheck.visibility = View.VISIBLE
                    } else {
                        holder.btnCheck.visibility = View.GONE
                    }
                }
            }
        }

        holder.itemView.setOnClickListener {
            // The callback runs even when the tapped row is already selected; only the update
            // below is skipped.
            mGenreLargeClick.onClick(item, position)

            // Tapping the parent row while its child is selected counts as a change, because the
            // ids differ. For example, id 3 versus id 12 makes row 3 the new selection.
            if (selectedCat?.id != item.id) {
                selectedCat = item
                notifyDataSetChanged()
                // Needs a non-null context, since !! throws otherwise.
                FirebaseAnalyticsHelper.logEvent(
                    context!!, FirebaseAnalyticsHelper.CATEGORY_PAGE,
                    "SubCategory Popover"
                )
            }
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

    interface GenreLargeClick {
        fun onClick(item: CategoryModel, pos: Int)
    }
}
