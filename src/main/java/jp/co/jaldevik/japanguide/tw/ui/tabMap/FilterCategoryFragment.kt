/*
 * Shows a dialog with a fixed grid of map category filters and reports the id of the tapped filter
 * to a listener. When the view is created, loadListItems builds the FilterCategoryModel list and
 * fills blank names from a category map in the saved language. It then hands that list to the
 * nested adapter, which picks an icon for each id. The listener comes from setFragmentCallback, is
 * cleared on detach, and also hears when the dialog is dismissed. mCategories is read from local
 * storage only when nothing has been assigned.
 */
package jp.co.jaldevik.japanguide.tw.ui.tabMap

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView

import java.util.Locale

import jp.co.jaldevik.japanguide.tw.Constant
import jp.co.jaldevik.japanguide.tw.R
import jp.co.jaldevik.japanguide.tw.model.local.CategoryModel
import jp.co.jaldevik.japanguide.tw.model.local.FilterCategoryModel
import jp.co.jaldevik.japanguide.tw.utility.DGSharedPreferences
import jp.co.dalrilor.taskis.data.local.BaseLocal

class FilterCategoryFragment : DialogFragment() {

    /**
     * Receives selection and dismiss events; it stays null until setFragmentCallback runs and
     * again after onDetach, so events in those periods reach no one.
     */
    private var mListener: OnFragmentInteractionListener? = null
    private lateinit var mAdapter: FilterCategoryAdapter
    /**
     * The same list instance is shared with the adapter: loadListItems clears and refills it, and
     * the click handler indexes it by grid position.
     */
    private var mCategoryFilter = arrayListOf<FilterCategoryModel>()
    /**
     * Set by the map before the dialog shows; a dialog the system recreates reads them again in
     * loadListItems.
     */
    var mCategories: Map<String, CategoryModel>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val v = inflater.inflate(R.layout.fragment_filter_category, container, false)
        // Requires the fragment to be shown as a dialog, because dialog.window!! throws otherwise;
        // the transparent background replaces the default dialog frame.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))


        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs here and not in onCreateView because loadListItems finds the grid through view!!,
        // which is only set after onCreateView returns.
        this.loadListItems()
    }

    /**
     * Rebuilds the entries in display order: titled entries keep their title, and entries with an
     * empty name get one from the category map, e.g. with the preference equal to Locale.KOREAN's
     * string, "34" takes mCategories["34"].nameKo.
     */
    fun loadListItems() {
        mCategoryFilter.clear()
        var title = resources.getString(R.string.display_all)
        mCategoryFilter.add(FilterCategoryModel("display_all", title))
        mCategoryFilter.add(FilterCategoryModel("53", ""))
        mCategoryFilter.add(FilterCategoryModel("61", ""))
        title = resources.getString(R.string.text_recommended)
        mCategoryFilter.add(FilterCategoryModel("recommend", title))
        mCategoryFilter.add(FilterCategoryModel("1", ""))
        mCategoryFilter.add(FilterCategoryModel("34", ""))
        mCategoryFilter.add(FilterCategoryModel("30", ""))
        mCategoryFilter.add(FilterCategoryModel("11", ""))
        mCategoryFilter.add(FilterCategoryModel("42", ""))
        mCategoryFilter.add(FilterCategoryModel("38", ""))
        mCategoryFilter.add(FilterCategoryModel("55", ""))
        title = resources.getString(R.string.tab_wanna_go)
        mCategoryFilter.add(FilterCategoryModel("bookmark", title))
        mCategoryFilter.add(FilterCategoryModel("48", ""))

        // The stored code is compared with Locale.toString() values such as zh_CN and zh_TW; any
        // other value, including null, falls through to the English names.
        val prf = DGSharedPreferences.getPreferences(DGSharedPreferences.KEY_LANG)
        // Loads the stored map only when none was assigned, so a map that was set beforehand wins,
        // and a loaded map is kept for later calls.
        if (mCategories == null) mCategories = BaseLocal.loadMapCategory(context!!)

        for (item in mCategoryFilter) {

            if (item.name == "") {
                var cate = mCategories!![item.id]
                var name: String? = null;

                when (prf) {
                    Locale.SIMPLIFIED_CHINESE.toString() -> {
                        name = cate?.nameZhcn
                    }
                    Locale.TRADITIONAL_CHINESE.toString() -> {
                        name = cate?.nameZhtw
                    }
                    Locale.KOREAN.toString() -> {
                        name = cate?.nameKo
                    }
                    Constant.APP_THAI_LANG -> {
                        name = cate?.nameTl
                    }
                    else -> {
                        name = cate?.nameEn
                    }
                }
                // Throws if the id is missing from the map or its name in the chosen language is
                // null, so each numeric id above must exist in mCategories with that name set.
                item.name = name!!

            }
        }


        // Builds a new adapter on every call, over the list instance that was just refilled.
        mAdapter = FilterCategoryAdapter(context!!, mCategoryFilter)
        val gridView = view!!.findViewById<GridView>(R.id.gridview)
        gridView.adapter = mAdapter
        // The position indexes mCategoryFilter directly because the adapter shows that list in the
        // same order; only the id is passed to the listener.
        view!!.findViewById<GridView>(R.id.gridview).setOnItemClickListener { parent, v, position, id ->
            val item = mCategoryFilter[position]
            this@FilterCategoryFragment.mListener?.onCategorySelected(item.id)
        }
    }

    fun setFragmentCallback(listener: OnFragmentInteractionListener?) {
        mListener = listener
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)

    }

    override fun onDetach() {
        super.onDetach()
        // After detach, events reach no listener and the host is no longer referenced until
        // setFragmentCallback is called again.
        mListener = null
    }

    override fun onDismiss(dialog: DialogInterface?) {
        super.onDismiss(dialog)
        mListener?.onDismiss(dialog)
    }

    interface OnFragmentInteractionListener {
        fun onCategorySelected(categoryId: String)
        fun onDismiss(dialog: DialogInterface?)
    }

    companion object {
        val TAG: String = "FilterCategoryFragment"
    }


    //region BEGIN ADAPTER
    class FilterCategoryAdapter(val context: Context, val list: ArrayList<FilterCategoryModel>) : BaseAdapter() {
        private val mInflater: LayoutInflater

        init {
            mInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        }

        override fun getCount(): Int = list.size

        override fun getItem(position: Int): Any = list[position]

        /**
         * The position serves as the row id, since entries carry only string ids.
         */
        override fun getItemId(position: Int): Long = position.toLong()


        /**
         * Builds one grid cell per entry, showing an icon chosen by id and the entry's name.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val view: View
            val viewHolder: ViewHolder
            // A recycled cell reuses the ViewHolder stored in its tag, so findViewById runs only
            // once per inflated cell.
            if (convertView == null) {
                view = mInflater.inflate(R.layout.layout_filter_category, parent, false)
                viewHolder = ViewHolder(view)
                view.tag = viewHolder
            } else {
                view = convertView
                viewHolder = view.tag as ViewHolder
            }

            //bind data to view
            val item = list[position]


            // Each listed id has its own popover drawable; any unknown id gets the same icon as
            // "48".
            val imgIcon: Int = when (item.id) {
                "53" -> R.drawable.map_popover_ca_53
                "61" -> R.drawable.map_popover_ca_chance
                "recommend" -> R.drawable.map_popover_ca_recommended
                "1" -> R.drawable.map_popover_ca_1
                "34" -> R.drawable.map_popover_ca_34
                "30" -> R.drawable.map_popover_ca_30
                "11" -> R.drawable.map_popover_ca_11
                "42" -> R.drawable.map_popover_ca_42
                "38" -> R.drawable.map_popover_ca_38
                "55" -> R.drawable.map_popover_ca_55
                "bookmark" -> R.drawable.map_popover_ca_bookmark
                "48" -> R.drawable.map_popover_ca_48
                "display_all" -> R.drawable.map_popover_ca_display_all
                else -> R.drawable.map_popover_ca_48
            }
            viewHolder.imIcon?.setImageResource(imgIcon)
            viewHolder.tvName?.text = item.name

            return view
        }

        /**
         * The fields are nullable because the casts accept a layout without ivIcon or tvName, and
         * getView then skips that view through ?.
         */
        private class ViewHolder(root: View) {
            var imIcon: ImageView? = null
            var tvName: TextView? = null

            init {
                imIcon = root.findViewById(R.id.ivIcon) as ImageView?
                tvName = root.findViewById(R.id.tvName) as TextView?
            }
        }
    }
    //endregion END ADAPTER
}
