/*
 * Handles the keyboard's search action for the store list. With text, the keyword filter runs off
 * the main thread while the fragment's progress dialog shows. Its result then passes through the
 * presenter's area, type, category and sort filter on the UI thread, and a new StoreListAdapter is
 * set. With empty text, only the selected filters are applied to the full list. Each path ends
 * with just one of the blank layout and the RecyclerView visible.
 */
package jp.co.jaldevik.japanguide.tw.ui.tabSearch

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView

import jp.co.jaldevik.japanguide.tw.R
import jp.co.jaldevik.japanguide.tw.adapter.StoreListAdapter
import jp.co.jaldevik.japanguide.tw.utility.Utility

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class SearchEditorActionListener(var fragment: SearchFragment) : TextView.OnEditorActionListener {
    override fun onEditorAction(textView: TextView, actionID: Int, event: KeyEvent?): Boolean {
        if (actionID == EditorInfo.IME_ACTION_SEARCH) {
            // Turning focusable off clears the field's focus. Turning touch focus back on lets a
            // later tap focus it again.
            fragment.view!!.findViewById<EditText>(R.id.search_view)!!.isFocusable = false
            fragment.view!!.findViewById<EditText>(R.id.search_view)!!.isFocusableInTouchMode = true
            Utility.hideInputKeyboard(fragment.activity!!)
            if (textView.text != null && textView.text.isNotEmpty()) {
                fragment.dgProgress.show()
                fragment.doAsync {
                    // The keyword is lower-cased before it is passed to filterNameAndInfoResult;
                    // for example, "Sushi" becomes "sushi".
                    val keyword = textView.text.toString().toLowerCase()
                    val listvalid = fragment.mStoreList
                    // mStoreList must already be set, as StoreListLoader does. The !! throws if it
                    // is null.
                    val listFilterNameAndInfo = fragment.filterNameAndInfoResult(keyword, listvalid!!)

                    uiThread {
                        fragment.dgProgress.dismiss()
                        // The keyword result is narrowed further by the selected area, type,
                        // category and sort position, so both filters apply together.
                        val listAfterSort = fragment.mPresenter?.filterAndSort(fragment.mSelectedArea, fragment.mSelectedType, fragment.mSelectedCategory, fragment.mSelectedPositionSort, listFilterNameAndInfo)
                        fragment.view!!.findViewById<RecyclerView>(R.id.rv_list_store)!!.adapter = StoreListAdapter(listAfterSort!!, fragment.activity)

                        //背景の設定
                        if (listAfterSort.isEmpty()) {
                            fragment.view!!.findViewById<RelativeLayout>(R.id.layout_blank_item)!!.visibility = View.VISIBLE
                            fragment.view!!.findViewById<RecyclerView>(R.id.rv_list_store)!!.visibility = View.GONE
                        } else {
                            fragment.view!!.findViewById<RelativeLayout>(R.id.layout_blank_item)!!.visibility = View.GONE
                            fragment.view!!.findViewById<RecyclerView>(R.id.rv_list_store)!!.visibility = View.VISIBLE
                        }
                    }
                }
            } else {
                // Clearing the text reapplies only the selected filters to the full store list and
                // makes the list visible again, or the blank layout when nothing matches.
                if (textView.text!!.isEmpty()) {
                    if (fragment.view!!.findViewById<RelativeLayout>(R.id.layout_blank_item)!!.visibility == View.VISIBLE) {
                        fragment.view!!.findViewById<RelativeLayout>(R.id.layout_blank_item)!!.visibility = View.GONE
                    }
                    if (fragment.view!!.findViewById<RecyclerView>(R.id.rv_list_store)!!.visibility == View.GONE) {
                        fragment.view!!.findViewById<RecyclerView>(R.id.rv_list_store)!!.visibility = View.VISIBLE
                    }
                    fragment.view!!.findViewById<RecyclerView>(R.id.rv_list_store)!!.apply {
                        val linearLayoutManager = LinearLayoutManager(fragment.context, RecyclerView.VERTICAL, false)
                        // A fresh vertical LinearLayoutManager replaces the current one, with
                        // auto-measure turned off.
                        linearLayoutManager.isAutoMeasureEnabled = false
                        layoutManager = linearLayoutManager
                    }
                    val list = fragment.mPresenter?.filterAndSort(fragment.mSelectedArea, fragment.mSelectedType, fragment.mSelectedCategory, fragment.mSelectedPositionSort, fragment.mStoreList)
                    fragment.view!!.findViewById<RecyclerView>(R.id.rv_list_store)!!.adapter = StoreListAdapter(list!!, fragment.activity)
                    // Only the empty case needs handling here, since the checks above already made
                    // the list visible and hid the blank layout.
                    if (list.isEmpty()) {
                        fragment.view!!.findViewById<RelativeLayout>(R.id.layout_blank_item)!!.visibility = View.VISIBLE
                        fragment.view!!.findViewById<RecyclerView>(R.id.rv_list_store)!!.visibility = View.GONE
                    }
                }
            }
            // Returning true marks the search action as consumed.
            return true
        }
        // Any other editor action returns false and is left to the default handling.
        return false
    }
}
