/*
 * Dialog where the user picks where a route search starts: current location, the dropped pin, or a
 * favorite. Each choice calls the matching listener method with the location passed to
 * newInstance. The listener is set through setFragmentCallback and cleared on detach. The favorite
 * choice gets a click handler only when saved bookmarks exist, and is drawn greyed out otherwise.
 */
package jp.co.jaldevik.japanguide.tw.ui.tabMap

import android.content.Context
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.google.android.gms.maps.model.LatLng

import jp.co.jaldevik.japanguide.tw.R
import jp.co.jaldevik.japanguide.tw.model.local.BookmarkLocationModel

class RouteSearchFragment : DialogFragment() {
    /**
     * Nullable so that taps before setFragmentCallback or after onDetach are ignored by the safe
     * calls.
     */
    private var mListener: OnFragmentInteractionListener? = null
    private lateinit var mLocation: LatLng
    
    companion object {
        
        val TAG = "FilterCategoryFragment"
        
        fun newInstance(location: LatLng): RouteSearchFragment {
            val fragment = RouteSearchFragment()
            fragment.mLocation = location
            
            return fragment
        }
        
    }
    
    fun setFragmentCallback(listener: OnFragmentInteractionListener?) {
        mListener = listener
    }
    
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.map_des_dialog, container, false)
        val dialog = dialog
        // dialog is non-null only when the fragment is shown as a dialog, and !! throws otherwise.
        // The transparent window background lets the layout's own background define the visible
        // shape.
        val window = dialog!!.window
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return view
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<LinearLayout>(R.id.current_loc_layout).setOnClickListener {
            mListener?.onTapSearchToCurrentLocation(mLocation)
        }
        
        view.findViewById<LinearLayout>(R.id.droppin_layout).setOnClickListener {
            mListener?.onTapSearchToDroppedPin(mLocation)
        }
        
        // The bookmark store is read each time the view is created, so the enabled state reflects
        // the bookmarks at that moment.
        if (BookmarkLocationModel.all.isNotEmpty()) {
            view.findViewById<LinearLayout>(R.id.favorite_layout).setOnClickListener {
                mListener?.onTapSearchToFavoriteLocation(mLocation)
            }
        } else {
            // No bookmarks: show the favorite option greyed out
            val paint = Paint()
            val matrix = ColorMatrix()
            // Saturation 0 turns every colour in the layer to grey. Applying the filter through
            // the paint of a hardware layer greys the whole option, icons included.
            matrix.setSaturation(0f)
            val filter = ColorMatrixColorFilter(matrix)
            paint.colorFilter = filter
            view.findViewById<LinearLayout>(R.id.favorite_layout).setLayerType(View.LAYER_TYPE_HARDWARE, paint)
            view.findViewById<LinearLayout>(R.id.favorite_layout).setBackgroundColor(resources.getColor(R.color.light_gray))
            view.findViewById<TextView>(R.id.tv_label_favorite).setTextColor(resources.getColor(R.color.hotel_rating_light_grey))
        }
    }
    
    override fun onAttach(context: Context?) {
        super.onAttach(context)
    }
    
    override fun onDetach() {
        super.onDetach()
        // Dropping the reference stops callbacks into a host that is no longer attached.
        mListener = null
    }
    
    /**
     * Callbacks for the route search options, set via [setFragmentCallback].
     */
    interface OnFragmentInteractionListener {
        fun onTapSearchToCurrentLocation(start: LatLng)
        
        fun onTapSearchToDroppedPin(start: LatLng)
        
        fun onTapSearchToFavoriteLocation(start: LatLng)
    }
}
