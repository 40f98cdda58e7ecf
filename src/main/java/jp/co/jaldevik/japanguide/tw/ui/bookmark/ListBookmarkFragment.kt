/*
 * Shows saved locations in a RecyclerView built in code, without a layout file. Data flows from
 * presenter to view: reloadData asks the presenter, which calls back onGetListBookmark with the
 * list, and the adapter redraws. Row taps come back from ListBookmarkAdapter and are passed on to
 * mListener.
 */
package jp.co.jaldevik.japanguide.tw.ui.bookmark

import android.os.Bundle
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import jp.co.jaldevik.japanguide.tw.BaseFragment
import jp.co.jaldevik.japanguide.tw.model.local.BookmarkLocationModel

/**
 * List of the saved locations. A tap selects a location and a long press asks to edit or delete
 * it; both go to the host through ListBookmarkListener.
 */
class ListBookmarkFragment : BaseFragment(), ListBookmarkContract.View,
        ListBookmarkAdapter.ClickBookmarkListener {

    /**
     * Filled through setPresenter by the ListBookmarkPresenter constructor in onCreate, and null
     * before that.
     */
    private var mPresenter: ListBookmarkContract.Presenter? = null
    /**
     * Set by the host before the fragment is added. When null, taps do nothing.
     */
    private var mListener: ListBookmarkListener? = null
    /**
     * Set only between onCreateView and onDestroyView. Its null state tells reloadData that no
     * view exists.
     */
    private var mAdapter: ListBookmarkAdapter? = null

    fun setListener(listener: ListBookmarkListener) {
        mListener = listener
    }

    override fun setPresenter(presenter: ListBookmarkContract.Presenter) {
        mPresenter = presenter
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The instance is not stored here because the presenter registers itself through
        // setPresenter.
        ListBookmarkPresenter(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val context = inflater.context
        val adapter = ListBookmarkAdapter(context)
        // The fragment implements ClickBookmarkListener, so both a tap and a long press arrive at
        // the overrides below.
        adapter.setLongClickListener(this)
        mAdapter = adapter

        val recyclerView = RecyclerView(context)
        recyclerView.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        recyclerView.adapter = adapter
        return recyclerView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The first load waits until mAdapter is set; calling reloadData any earlier would do
        // nothing.
        reloadData()
    }

    override fun onDestroyView() {
        // Cleared before super, so a presenter reply that comes after the view is gone finds no
        // adapter and is dropped.
        mAdapter = null
        super.onDestroyView()
    }

    /**
     * Reads the list again, e.g. after a delete or an edit. Does nothing while there is no view.
     */
    fun reloadData() {
        if (mAdapter != null) {
            mPresenter?.getListBookmark()
        }
    }

    override fun onGetListBookmark(list: List<BookmarkLocationModel>) {
        mAdapter?.setData(list)
    }

    override fun onLongClickBookmark(bookmark: BookmarkLocationModel) {
        mListener?.onConfirmBookmark(bookmark)
    }

    override fun onClickBookmark(bookmark: BookmarkLocationModel) {
        mListener?.onSelectBookmark(bookmark)
    }

    interface ListBookmarkListener {
        fun onConfirmBookmark(bookmark: BookmarkLocationModel)
        fun onSelectBookmark(bookmark: BookmarkLocationModel)
    }
}
