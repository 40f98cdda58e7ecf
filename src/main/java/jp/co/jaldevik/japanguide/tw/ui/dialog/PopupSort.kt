/*
 * Builds a sort-order popup on the same layout as the type filter and passes its labels and the
 * selected position to SortAdapter. It lists four sort labels, plus a near-by label when a
 * location is known. Everything runs in the constructor, including an analytics page event, so
 * each popup reflects the GPS state at the moment it is built.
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
import jp.co.jaldevik.japanguide.tw.Constant
import jp.co.jaldevik.japanguide.tw.R
import jp.co.jaldevik.japanguide.tw.adapter.SortAdapter
import jp.co.jaldevik.japanguide.tw.ui.tracking.FirebaseAnalyticsHelper

class PopupSort(private var context: Context, val itemClick: SortAdapter.SortClick, val mSelectPos: Int) : PopupWindow() {
    init {
        initLayout()
    }

    private fun initLayout() {
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_popup_filter, null)
        width = ViewGroup.LayoutParams.WRAP_CONTENT
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        isFocusable = true
        setBackgroundDrawable(BitmapDrawable())
        isOutsideTouchable = true

        // Build list
        contentView.findViewById<TextView>(R.id.popup_title).text = context.getString(R.string.text_sort)
        contentView.findViewById<ImageButton>(R.id.btn_back).visibility = View.GONE
        // Positions are 0 alphabetical, 1 new shops first, 2 the benefit label, 3 recommended and
        // 4 near-by when it is added; mSelectPos indexes this order.
        val listData = ArrayList<String>()
        listData.add(context.resources.getString(R.string.text_alphabet))
        listData.add(context.resources.getString(R.string.text_new_shop_first))
        listData.add(context.resources.getString(R.string.text_jcb_benefit))
        listData.add(context.resources.getString(R.string.text_recommended))
        // All three globals are read once here, so a popup built before a location fix keeps four
        // entries even if the fix arrives while it is open.
        if (Constant.GPS_ON && Constant.CURRENT_LAT != null && Constant.CURRENT_LON != null) {
            // sorting by near me condition only relevant for GPS turning on and current location of user has been defined
            listData.add(context.resources.getString(R.string.text_near_by))
        }

        val mAdapter = SortAdapter(listData, context, itemClick, mSelectPos)
        val rvFilter = contentView.findViewById<RecyclerView>(R.id.rv_filter_condition)
        rvFilter.adapter = mAdapter
        rvFilter.setHasFixedSize(true)
        rvFilter.layoutManager = LinearLayoutManager(context)
        rvFilter.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))

        // This is logged on each construction, whether or not the popup is shown.
        FirebaseAnalyticsHelper.logEvent(context, FirebaseAnalyticsHelper.CATEGORY_PAGE, "Sort Popover")
    }
}
