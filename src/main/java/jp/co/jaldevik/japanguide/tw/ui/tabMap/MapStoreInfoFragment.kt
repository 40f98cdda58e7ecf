/*
 * Fills a single-store info window with the store name and passes taps on two layouts to the map
 * view: one for store detail and one for route search. newInstance sets the store and view
 * straight on fields, not in a Bundle. A fragment the system recreates therefore starts with both
 * null, and onViewCreated accepts that.
 */
package jp.co.jaldevik.japanguide.tw.ui.tabMap

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import jp.co.jaldevik.japanguide.tw.R
import jp.co.jaldevik.japanguide.tw.model.local.StoreShotageModel

class MapStoreInfoFragment : Fragment() {

    companion object {

        val TAG = "RouteSearch"

        /**
         * store may be null; the name is then left unset, but taps still pass null on to the view.
         */
        fun newInstance(mapView: MapContract.View, store: StoreShotageModel?): MapStoreInfoFragment {
            val fmSearchRL = MapStoreInfoFragment()
            fmSearchRL.mStoreBrief = store
            fmSearchRL.mMapView = mapView
            return fmSearchRL
        }
    }

    var mStoreBrief: StoreShotageModel? = null
    var mMapView: MapContract.View? = null

    /** Support library 28 has no Fragment.requireView(); same contract as BaseFragment's. */
    private fun requireView(): View = view ?: throw IllegalStateException("Fragment $this has no view")

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_map_store_info, container, false)
    }

    /**
     * call function after view has been inflated
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (mStoreBrief != null) {
            // requireView() cannot throw here, because onViewCreated runs only after onCreateView
            // has returned the inflated layout.
            requireView().findViewById<TextView>(R.id.map_store_name).text = mStoreBrief?.getStoreName()
        }

        // mMapView is checked at tap time, not at setup, so a view assigned later is still used.
        requireView().findViewById<RelativeLayout>(R.id.to_store_layout).setOnClickListener {
            if (mMapView != null)
                (mMapView as MapContract.View).onTapMapDetail(mStoreBrief)

        }

        requireView().findViewById<LinearLayout>(R.id.map_route_layout).setOnClickListener {
            if (mMapView != null)
                (mMapView as MapContract.View).onTapRouteSearch(mStoreBrief)
        }
    }
}
