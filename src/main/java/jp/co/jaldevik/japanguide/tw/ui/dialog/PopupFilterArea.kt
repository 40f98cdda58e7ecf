/*
 * Shows a focusable popup listing the areas from the bundled asset mt_area.json, so the user can
 * pick a filter area. The init block calls initLayout, which inflates the layout, sizes the
 * window, parses the asset with Gson and attaches a FilterAreaAdapter. That adapter receives
 * itemClick and mSelectedArea and handles the selection. Building the popup also logs an analytics
 * page event.
 */
package jp.co.jaldevik.japanguide.tw.ui.dialog

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.PopupWindow
import android.widget.TextView

import com.google.gson.Gson

import jp.co.jaldevik.japanguide.tw.R
import jp.co.jaldevik.japanguide.tw.adapter.FilterAreaAdapter
import jp.co.jaldevik.japanguide.tw.model.local.AreaModel
import jp.co.jaldevik.japanguide.tw.model.local.ListAreaModel
import jp.co.jaldevik.japanguide.tw.ui.tracking.FirebaseAnalyticsHelper
import jp.co.jaldevik.japanguide.tw.utility.FileUtil

/**
 * itemClick and mSelectedArea are read only once, while the adapter is built in init. Reassigning
 * them later does not change the list.
 */
class PopupFilterArea(context: Context, var itemClick: FilterAreaAdapter.AreaClick, var mSelectedArea:AreaModel) : PopupWindow() {
    /**
     * Kotlin runs property initializers and init blocks in declaration order, so this must stay
     * above the init block that uses it.
     */
    private var context: Context = context
    /**
     * Method to initial layout of Filter popup
     */
    private fun initLayout() {
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_popup_filter, null)
        width = WindowManager.LayoutParams.WRAP_CONTENT
        // The division happens first: a 1920-pixel screen gives 1920/3*2 = 1280, and a 1000-pixel
        // screen gives 333*2 = 666.
        height = context.resources.displayMetrics.heightPixels / 3 * 2
        isFocusable = true
        // A non-null background, together with isOutsideTouchable, lets a touch outside the window
        // dismiss it on older platform versions.
        setBackgroundDrawable(BitmapDrawable())
        isOutsideTouchable = true
        val title: TextView = contentView.findViewById(R.id.popup_title)

        title.text = context.getString(R.string.text_area)
        val btn_back: ImageButton = contentView.findViewById(R.id.btn_back)
        // The layout's back button is hidden because this popup shows a single list with nothing
        // to go back to.
        btn_back.visibility = View.GONE
        val stringData =
            FileUtil.getAssetJsonData(context, "mt_area.json")
        val listConditionModel =
            Gson().fromJson(stringData, ListAreaModel::class.java)

        // A null parse result leaves the list empty, but the popup is still built. A parsed model
        // without mListCategory makes the constructor throw.
        if (listConditionModel != null) {
            if (listConditionModel!!.mListCategory == null) {
                throw NullPointerException()
            }
            val adapter = FilterAreaAdapter(listConditionModel!!.mListCategory!!,context, itemClick, mSelectedArea)
            var filterList: RecyclerView = contentView.findViewById(R.id.rv_filter_condition)
            filterList.adapter = adapter
            // The item count comes from the asset and does not change while the popup exists.
            filterList.setHasFixedSize(true)
            filterList.layoutManager =
                LinearLayoutManager(context)
            filterList.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        }

        // The event is logged each time the popup is constructed, whether or not it is ever shown.
        FirebaseAnalyticsHelper.logEvent(
            context,
            FirebaseAnalyticsHelper.CATEGORY_PAGE,
            "Area Popover"
        )

    }

    /**
     * Placed after the context property, so initLayout sees an initialized context.
     */
    init {
        initLayout()
    }
}
