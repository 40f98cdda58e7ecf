/*
 * Dialog offering edit and delete for a bookmark, reporting the tap to a listener that the host
 * sets after construction.
 */
package jp.co.jaldevik.japanguide.tw.ui.bookmark

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import jp.co.jaldevik.japanguide.tw.R

class ConfirmBookmarkFragment : DialogFragment() {
    /**
     * When null, either tap only closes the dialog.
     */
    var listener: ConfirmBookmarkListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.fragment_confirm_bookmark, container, false)


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Edit closes the dialog before notifying, while delete notifies before closing; both end
        // with the dialog dismissed.
        view!!.findViewById<TextView>(R.id.tvEdit).setOnClickListener {
            dismiss()
            listener?.onSelecteEdit()
        }
        view!!.findViewById<TextView>(R.id.tvDelete).setOnClickListener {
            listener?.onSelecteDelete()
            dismiss()
        }
    }

    interface ConfirmBookmarkListener {
        fun onSelecteDelete()
        fun onSelecteEdit()
    }

    companion object{
        val TAG = "ConfirmBookmarkFragment"
    }
}
