/*
 * Shows one parent's subcategory rows, puts a check mark on the row matching selectedCat and
 * reports taps through SubCateClick. The selection lives only in selectedCat. A tap replaces it,
 * redraws every row so only the new match shows btnCheck, then calls the listener with isDismiss
 * true.
 */
package jp.co.jaldevik.japanguide.tw.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import jp.co.jaldevik.japanguide.tw.R
import jp.co.jaldevik.japanguide.tw.model.local.CategoryModel
import jp.co.jaldevik.japanguide.tw.utility.Utility

/**
 * Single-choice list of one parent's subcategories. The "All" row has no id and carries the
 * parent's id as parentId, so it is checked when the parent itself is the selection.
 */
class FilterSubCategoryAdapter(
    var items: MutableList<CategoryModel>,
    val context: Context?,
    var mSubCateClick: SubCateClick,
    var selectedCat: CategoryModel?
) : RecyclerView.Adapter<FilterStoreTypeAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FilterStoreTypeAdapter.ViewHolder {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.item_filter_selected, parent, false)
        // Rows reuse FilterStoreTypeAdapter's holder and the item_filter_selected layout, which
        // supply tvName and btnCheck.
        return FilterStoreTypeAdapter.ViewHolder(view)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: FilterStoreTypeAdapter.ViewHolder, position: Int) {
        val item = items[position]
        holder.itemView.tag = position
        when {
            // Same language order as FilterCategoryAdapter; other languages show English.
            Utility.isZhtw() -> holder.tvName.text = item.nameZhtw
            Utility.isZhcn() -> holder.tvName.text = item.nameZhcn
            Utility.isKo() -> holder.tvName.text = item.nameKo
            Utility.isTl() -> holder.tvName.text = item.nameTl
            else -> holder.tvName.text = item.nameEn
        }

        if (isSelected(item)) {
            holder.btnCheck.visibility = View.VISIBLE
        } else {
            holder.btnCheck.visibility = View.GONE
        }

        // A tap on a subcategory always closes the popup.
        holder.itemView.setOnClickListener {
            selectedCat = item
            // A full refresh is used because the position of the previously checked row is not
            // tracked.
            notifyDataSetChanged()
            mSubCateClick.onSubCateClick(item, true)
        }
    }

    /**
     * A row is selected when it has the selection's id and parentId, or when it is the "All" row
     * of the selected parent.
     */
    private fun isSelected(item: CategoryModel): Boolean {
        // With no selection, no row is checked.
        val selected = selectedCat ?: return false
        if (item.id == selected.id && item.parentId == selected.parentId) {
            return true
        }
        // Example: selecting parent 5 gives selectedCat id 5, parentId null. The All row, id null
        // and parentId 5, then passes this test. Subcategory 7 of parent 5 is checked only when
        // selectedCat is id 7, parentId 5, through the test above.
        return item.id == null && selected.parentId == null && item.parentId == selected.id
    }

    interface SubCateClick {
        fun onSubCateClick(item: CategoryModel, isDismiss: Boolean)
    }
}
