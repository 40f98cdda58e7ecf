/*
 * Shows a group of stores as a list, with their count in a heading, a route button and one row per
 * store with a category icon. newInstance sets the data through fields rather than arguments, so
 * an instance the system recreates through the empty constructor has null fields. onViewCreated
 * then fills nothing, because mStores is null. Taps on the route button and on rows go to the
 * MapContract.View that was passed in, which opens route search or store details.
 */
package jp.co.jaldevik.japanguide.tw.ui.tabMap

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import jp.co.jaldevik.japanguide.tw.R
import jp.co.jaldevik.japanguide.tw.model.local.CategoryModel
import jp.co.jaldevik.japanguide.tw.model.local.StoreShotageModel

class ListStoreInfoFragment : Fragment() {

    companion object {
        /**
         * The store array and the category map are kept by reference. A null store array leaves
         * the whole layout unfilled.
         */
        fun newInstance(
            mapView: MapContract.View,
            store: Array<StoreShotageModel>?,
            categories: Map<String, CategoryModel>?
        ): ListStoreInfoFragment {
            val fragment = ListStoreInfoFragment()
            fragment.mStores = store
            fragment.mMapView = mapView
            fragment.mCategories = categories
            return fragment
        }
    }

    /**
     * Receives route and detail taps. When it is null, those taps are silently ignored.
     */
    var mMapView: MapContract.View? = null
    var mStores: Array<StoreShotageModel>? = null
    var mCategories: Map<String, CategoryModel>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_list_store_info, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Only a non-null array drives the heading, the route button and the list. Otherwise the
        // inflated defaults stay.
        mStores?.let {
            val size = it.size
            view.findViewById<TextView>(R.id.map_store_name).text =
                String.format(getString(R.string.store_overlap), size)
            view.findViewById<LinearLayout>(R.id.map_route_layout).setOnClickListener(object: View.OnClickListener {
                override fun onClick(view: View) {
                    // The route always targets the first store. first() throws on an empty array,
                    // so a route tap needs at least one store.
                    mMapView?.onTapRouteSearch(mStores!!.first())
                }
            })
            val adapter = ListStoreAdapter(this.context!!, mMapView, it, mCategories)
            view.findViewById<RecyclerView>(R.id.rvListStore).adapter = adapter

            view.findViewById<RecyclerView>(R.id.rvListStore).layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        }
    }

    /**
     * Shows one row per array element, in array order. The category map may be null, and then
     * every row gets the default icon.
     */
    class ListStoreAdapter(val context: Context, val mapView: MapContract.View?, val list: Array<StoreShotageModel>, val categories:  Map<String, CategoryModel>?) : RecyclerView.Adapter<ListStoreAdapter.ViewHolder>() {
        override fun getItemCount(): Int {
            return list.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.item_pin_overlap_layout, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val store = list.get(position)
            holder.tvName.text = store.getStoreName()
            // A fresh listener is set on each bind and captures this row's store, so a recycled
            // row reports its current store.
            holder.tvName.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    mapView?.onTapMapDetail(store)
                }

            })
            // The parent category decides the icon; a top-level category uses its own id
            val category = categories?.get(store.categoryId.toString())
            // Given parentId "30", the icon key is "30". Given a null or empty parentId, the
            // category's own id is used. A categoryId missing from the map gives a null category
            // and a null key.
            val categoryId = if (category?.parentId.isNullOrEmpty()) category?.id else category?.parentId
            // The default drawable stays for a null key or any id not listed below.
            var iconID = R.drawable.map_popover_ca_48
            when(categoryId) {
                "53"->{
                    iconID = R.drawable.map_popover_ca_53
                }
                "30"->{
                    iconID = R.drawable.map_popover_ca_30
                }
                "38"->{
                    iconID = R.drawable.map_popover_ca_38
                }
                "34"->{
                    iconID = R.drawable.map_popover_ca_34
                }
                "42"->{
                    iconID = R.drawable.map_popover_ca_42
                }
                "11"->{
                    iconID = R.drawable.map_popover_ca_11
                }
                "55"->{
                    iconID = R.drawable.map_popover_ca_55
                }
                "1"->{
                    iconID = R.drawable.map_popover_ca_1
                }
                "61"->{
                    // Id "61" maps to the chance drawable, not to a numbered one.
                    iconID = R.drawable.map_popover_ca_chance
                }
            }
            holder.ivIcon.setImageResource(iconID)
        }

        /**
         * Both views are looked up once per inflated row, so binding does not search the view tree
         * again.
         */
        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvName = view.findViewById<TextView>(R.id.tvName)
            val ivIcon = view.findViewById<ImageView>(R.id.ivIcon)
        }

    }

}
