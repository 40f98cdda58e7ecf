/*
 * Form for naming a bookmark, either editing an existing one or creating one at given coordinates.
 * One factory sets the bookmark and the other sets the coordinates. When the view is created, a
 * missing bookmark marks the form as new and the name is prefilled from a reverse-geocoded
 * address; otherwise it is prefilled from the bookmark. The host's toolbar button acts as the save
 * button while the fragment lives and is hidden on destroy. Saving writes the bookmark, then
 * triggers the host's back handling.
 */
package jp.co.jaldevik.japanguide.tw.ui.bookmark

import android.location.Address
import android.location.Geocoder
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText

import java.util.Locale

import jp.co.jaldevik.japanguide.tw.BaseFragment
import jp.co.jaldevik.japanguide.tw.R
import jp.co.jaldevik.japanguide.tw.model.local.BookmarkLocationModel
import jp.co.jaldevik.japanguide.tw.utility.DialogHelper
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class EditBookmarkFragment : BaseFragment(), EditBookmarkContract.View {
    companion object {
        fun newInstance(model: BookmarkLocationModel?): EditBookmarkFragment {
            val newFragment = EditBookmarkFragment()
            newFragment.bookmark = model
            return newFragment
        }
        fun newInstance(lat:Double, lon: Double): EditBookmarkFragment {
            val newFragment = EditBookmarkFragment()
            newFragment.lat = lat
            newFragment.lon = lon
            return newFragment
        }
    }

    private var mButtonTabbar: Button? = null
    private var bookmark: BookmarkLocationModel? = null
    private var isNew = false
    private var lat: Double = 0.0
    private var lon: Double = 0.0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.fragment_edit_bookmark, container, false)

    override fun setPresenter(presenter: EditBookmarkContract.Presenter) {
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val activity = activity
        // The cast requires the host to be BookmarkActivity; any other host throws
        // ClassCastException.
        mButtonTabbar = (activity as BookmarkActivity).buttonTabbar
        mButtonTabbar?.let {
            it.text = getString(R.string.save)
            it.visibility = View.VISIBLE
            it.setOnClickListener {
               onTapSave()
            }
        }
        // Decided once here, according to which factory built the fragment.
        isNew = (bookmark == null)
        if (isNew) {
            val geocoder = Geocoder(context, Locale.getDefault())
            // Asks for at most one address off the main thread. The name stays empty if none
            // comes back or the geocoder fails (offline, service unavailable).
            doAsync {
                val addresses = geocoder.getFromLocation(lat, lon, 1)
                uiThread {
                    // The view lookup below is null-safe because the fragment's view may be gone
                    // by the time the result arrives.
                    if (addresses.size > 0){
                        val fetchedAddress: Address = addresses.first()
                        view?.findViewById<EditText>(R.id.editName)?.setText(fetchedAddress.getAddressLine(0))
                    }
                }
            }
        } else {
            this.view!!.findViewById<EditText>(R.id.editName).setText(bookmark?.name)
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // Hides the shared button so it does not stay visible after this form closes.
        mButtonTabbar?.visibility = View.INVISIBLE
    }

    private fun onTapSave() {
       val name = view!!.findViewById<EditText>(R.id.editName).text.toString()
        // An empty name stops the save with an alert; a name of only spaces passes this check.
        if(name.isEmpty()) {
            DialogHelper.showAlertDialog(context!!,getString(R.string.enter_location_name))
        }else {
            // A new bookmark is built from the stored coordinates and the typed name, for example
            // lat 35.0, lon 139.0 and "Hotel". An existing bookmark only gets its name changed.
            if (bookmark == null) {
                bookmark = BookmarkLocationModel(0, lat, lon, name)
                bookmark?.create()
            } else {
                bookmark?.name = name
                bookmark?.save()
            }
            // Goes through the activity's back handling, which also makes the list reload.
            activity?.onBackPressed()
        }
    }


    override fun onGetGeocoding(address: String) {
    }
}
