/*
 * Binds a list of bookmarks to rows showing their names and routes taps on a name to one listener.
 * The list is supplied through setData, which signals a full redraw. A tap reports onClickBookmark
 * and a long press reports onLongClickBookmark, each for that row's bookmark.
 */
package jp.co.jaldevik.japanguide.tw.ui.bookmark

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import jp.co.jaldevik.japanguide.tw.R
import jp.co.jaldevik.japanguide.tw.model.local.BookmarkLocationModel

class ListBookmarkAdapter(val context: Context) : RecyclerView.Adapter<ListBookmarkAdapter.ViewHolder>() {
    private var listBookmark: List<BookmarkLocationModel> = ArrayList()
    private var longClickListener: ClickBookmarkListener? = null

    override fun getItemCount(): Int = listBookmark.size

    fun setData(list: List<BookmarkLocationModel>) {
        // Keeps the given list itself rather than a copy, so later changes to it appear only after
        // another refresh.
        this.listBookmark = list
        notifyDataSetChanged()
    }
    fun setLongClickListener(listener: ClickBookmarkListener?) {
        this.longClickListener = listener
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val bookmark = listBookmark[position]
        holder.tvName.text = bookmark.name
        holder.tvName.setOnLongClickListener {
            longClickListener?.onLongClickBookmark(bookmark)
            // Returning true consumes the long press, so the plain click handler does not also
            // fire.
            true
        }
        holder.tvName.setOnClickListener {
            longClickListener?.onClickBookmark(bookmark)
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_bookmark_layout, parent, false))
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvName: TextView = view.findViewById(R.id.tvName)

    }


    interface ClickBookmarkListener {
        fun onLongClickBookmark(bookmark: BookmarkLocationModel)
        fun onClickBookmark(bookmark: BookmarkLocationModel)
    }
}
