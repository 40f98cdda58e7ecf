/*
 * Builds a popup that lists store-type filters and hands them to FilterStoreTypeAdapter with the
 * caller's click callback and current selection. All the work happens in the constructor. It
 * inflates the layout, sets the window behaviour, builds a fixed list of five entries with the all
 * entry first, and logs an analytics page event. Showing the window is left to the caller through
 * the usual PopupWindow methods.
 */
package jp.co.jaldevik.japanguide.tw.ui.dialog

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.PopupWindow
import android.widget.TextView
import jp.co.jaldevik.japanguide.tw.R
import jp.co.jaldevik.japanguide.tw.adapter.FilterStoreTypeAdapter
import jp.co.jaldevik.japanguide.tw.model.local.StoreTypeModel
import jp.co.jaldevik.japanguide.tw.ui.tracking.FirebaseAnalyticsHelper

class PopupFilterType(private var context: Context, var itemClick: FilterStoreTypeAdapter.TypeClick, var selectedType: StoreTypeModel) : PopupWindow() {
    init {
        initLayout()
    }

    private fun initLayout() {
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_popup_filter, null)
        width = ViewGroup.LayoutParams.WRAP_CONTENT
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        isFocusable = true
        // A non-null background is what lets the outside-touch setting below dismiss the popup on
        // older platform versions.
        setBackgroundDrawable(BitmapDrawable())
        isOutsideTouchable = true

        // Build list
        contentView.findViewById<TextView>(R.id.popup_title).text = context.getString(R.string.text_type)
        // The shared popup layout has a back button, but this list has only one level, so the
        // button is hidden.
        contentView.findViewById<ImageButton>(R.id.btn_back).visibility = View.GONE
        val listData = ArrayList<StoreTypeModel>()
        val filterAll = StoreTypeModel()
        filterAll.name = context.resources.getString(R.string.text_all)
        // The all entry also uses its localized label as its code, so that code differs per
        // language, unlike the fixed letter codes below.
        filterAll.code = context.resources.getString(R.string.text_all)
        listData.add(filterAll)

        val typeD = StoreTypeModel()
        typeD.name = context.getString(R.string.text_top_type_d)
        typeD.code = "D"
        listData.add(typeD)

        val typeC = StoreTypeModel()
        typeC.name = context.getString(R.string.text_top_type_c)
        typeC.code = "C"
        listData.add(typeC)

        val typeP = StoreTypeModel()
        typeP.name = context.getString(R.string.text_top_type_p)
        typeP.code = "P"
        listData.add(typeP)

        val typeN = StoreTypeModel()
        typeN.name = context.getString(R.string.text_top_type_n)
        typeN.code = "N"
        listData.add(typeN)

        val mAdapter = FilterStoreTypeAdapter(listData, context, itemClick, selectedType)
        val rvFilter = contentView.findViewById<RecyclerView>(R.id.rv_filter_condition)
        rvFilter.adapter = mAdapter
        // A fixed size fits because listData is not changed after the adapter is built.
        rvFilter.setHasFixedSize(true)
        rvFilter.layoutManager = LinearLayoutManager(context)
        rvFilter.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))

        // This is logged once per construction, even if the popup is never shown.
        FirebaseAnalyticsHelper.logEvent(context, FirebaseAnalyticsHelper.CATEGORY_PAGE, "Type Popover")
    }
}
