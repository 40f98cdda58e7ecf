/*
 * Shows the popup for a dropped map pin and forwards its two taps, bookmark and route search, to
 * the map view along with the pin's location. Both values come from newInstance, so the fragment
 * has to be built there before its view is created.
 */
package jp.co.jaldevik.japanguide.tw.ui.tabMap

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.google.android.gms.maps.model.LatLng

import jp.co.jaldevik.japanguide.tw.R

class PinInfoFragment : Fragment() {
    /**
     * Set only by newInstance and not kept in the arguments Bundle, so reading either field before
     * that call throws UninitializedPropertyAccessException.
     */
    lateinit var mMapView: MapContract.View
    lateinit var mLocation: LatLng
    
    companion object {
        
        val TAG = "PinInfo"
        
        fun newInstance(mapView: MapContract.View, location: LatLng): PinInfoFragment {
            val fragment = PinInfoFragment()
            fragment.mMapView = mapView
            fragment.mLocation = location
            return fragment
        }
    }
    
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.map_drop_pin_popup, container, false)
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        view.findViewById<TextView>(R.id.add_pin_text).setOnClickListener {
            mMapView.onTapPinBookmark(mLocation)
        }
        
        view.findViewById<LinearLayout>(R.id.map_pin_route_layout).setOnClickListener {
            mMapView.onTapPinRouteSearch(mLocation)
        }
    }
}
