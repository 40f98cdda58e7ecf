/*
 * Shows a title-less dialog listing the given stores in a two-column grid through
 * CampainListAdapter. Close records the current time under LAST_SHOW_CAMPAIN, dismisses the dialog
 * and then asks the TopFragment to run its update check. The checkbox saves its own state under
 * NOT_SHOW_CAMPAIN_TODAY. Both writes go through DGSharedPreferences and are dropped unless it was
 * initialised.
 */
package jp.co.jaldevik.japanguide.tw.utility

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.CheckBox

import jp.co.jaldevik.japanguide.tw.R
import jp.co.jaldevik.japanguide.tw.adapter.CampainListAdapter
import jp.co.jaldevik.japanguide.tw.model.local.StoreModel
import jp.co.jaldevik.japanguide.tw.ui.tabTop.TopFragment

class DialogCampain(
    val activity: Activity,
    context: Context?,
    val mData: List<StoreModel>,
    val mTopFragment: TopFragment
) : Dialog(context) {
    /**
     * requestWindowFeature must come before setContentView, because Android throws if a feature is
     * requested after content is added.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_campain)

        // Close押下時処理
        val btnClose = findViewById<View>(R.id.btn_close) as Button
        btnClose.setOnClickListener {
            // System.currentTimeMillis() is a Long, so this takes the Long overload. Read the
            // value back with getPreferences(key, 0L).
            DGSharedPreferences.setPreferences(
                DGSharedPreferences.LAST_SHOW_CAMPAIN,
                System.currentTimeMillis()
            )
            // The update check runs only after this dialog is dismissed.
            dismiss()
            mTopFragment.autoCheckUpdate()
        }

        // 次回から表示しないチェックボックス選択時処理
        val box = findViewById<View>(R.id.cbx_not_show) as CheckBox
        // This writes on every click, so unchecking stores false again.
        box.setOnClickListener {
            DGSharedPreferences.setPreferences(
                DGSharedPreferences.NOT_SHOW_CAMPAIN_TODAY,
                box.isChecked
            )
        }
        val rvStoreTypeD = findViewById<View>(R.id.rv_store_type_d) as RecyclerView
        // This gives two columns scrolling vertically, in normal order.
        val layoutManager = GridLayoutManager(context, 2, RecyclerView.VERTICAL, false)
        rvStoreTypeD.layoutManager = layoutManager
        val adapter = CampainListAdapter(mData, activity)
        rvStoreTypeD.adapter = adapter
    }
}
