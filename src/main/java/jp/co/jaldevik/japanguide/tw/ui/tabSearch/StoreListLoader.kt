/*
 * Loads the valid stores and keeps them on the fragment as mStoreList, then shows the presenter's
 * filtered and sorted list in the store RecyclerView. It takes an AnkoAsyncContext, so it runs as
 * the body of an Anko async block and posts its view work back with uiThread.
 */
package jp.co.jaldevik.japanguide.tw.ui.tabSearch

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.RelativeLayout

import jp.co.jaldevik.japanguide.tw.R
import jp.co.jaldevik.japanguide.tw.adapter.StoreListAdapter
import jp.co.jaldevik.japanguide.tw.model.local.StoreShortageLocal

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class StoreListLoader(var fragment: SearchFragment):Function1<AnkoAsyncContext<SearchFragment>, Unit>{
    override fun invoke(asyncContext: AnkoAsyncContext<SearchFragment>) {
        val storeListResult = StoreShortageLocal.getValidStore()
        // getValidStore is called twice, the second time with the first result as input. That
        // second result becomes the mStoreList that SearchEditorActionListener later filters.
        fragment.mStoreList = StoreShortageLocal.getValidStore(storeListResult)

        // Filtering runs on the background thread, and only the view updates go to the UI thread.
        val list = fragment.mPresenter?.filterAndSort(fragment.mSelectedArea, fragment.mSelectedType, fragment.mSelectedCategory, fragment.mSelectedPositionSort, fragment.mStoreList)
        asyncContext.uiThread { it ->
            fragment.view!!.findViewById<RecyclerView>(R.id.rv_list_store)?.apply {
                this.layoutManager = LinearLayoutManager(fragment.context, RecyclerView.VERTICAL, false)
            }
            fragment.view!!.findViewById<RecyclerView>(R.id.rv_list_store)?.adapter = StoreListAdapter(list!!, fragment.activity)
            //背景の設定
            if (list!!.isEmpty()) {
                fragment.view!!.findViewById<RelativeLayout>(R.id.layout_blank_item)?.visibility = View.VISIBLE
                fragment.view!!.findViewById<RecyclerView>(R.id.rv_list_store)?.visibility = View.GONE
            } else {
                fragment.view!!.findViewById<RelativeLayout>(R.id.layout_blank_item)?.visibility = View.GONE
                fragment.view!!.findViewById<RecyclerView>(R.id.rv_list_store)?.visibility = View.VISIBLE
            }
            // The progress dialog closes only after the adapter and visibilities are set.
            fragment.dgProgress.dismiss()
        }
    }

}
