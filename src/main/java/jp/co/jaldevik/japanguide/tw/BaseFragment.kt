/*
 * A base fragment that creates a location helper and a loading dialog that cannot be cancelled,
 * logs its lifecycle callbacks, opens the app's store listing, and orders lists of stores.
 * sortByType splits the input by storeType into the groups "D", "C", "P" and "N", in that order.
 * Each group goes through appendSortedArray, which orders it with sortOsusume and appends it to
 * one result list. Stores of any other type are left out. The dialog and helper exist only once
 * onCreate has run.
 */
package jp.co.jaldevik.japanguide.tw

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import jp.co.jaldevik.japanguide.tw.model.local.StoreModel
import jp.co.jaldevik.japanguide.tw.utility.LocationHelper

open class BaseFragment : Fragment() {

    /**
     * Assigned in onCreate, so reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var mProgressDialog: Dialog
    var mLocationHelper: LocationHelper? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(tag, "onCreate")
        // onCreate runs after the fragment is attached, so activity and context are non-null here
        // and the !! checks pass.
        mLocationHelper = LocationHelper(activity!!)
        mProgressDialog = Dialog(context!!)
        // Back presses and outside taps do not dismiss it, so the code that shows it must also
        // dismiss it.
        mProgressDialog.setCancelable(false)
        mProgressDialog.setContentView(R.layout.dialog_loading)
    }

    override fun onResume() {
        super.onResume()
        Log.d(tag, "onResume")
    }

    override fun onDestroy() {
        Log.d(tag, "onDestroy")
        super.onDestroy()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Log.d(tag, "onCreateView")
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        Log.d(tag, "onViewCreated")
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onDestroyView() {
        Log.d(tag, "onDestroyView")
        super.onDestroyView()
    }

    /**
     * The support library 28 Fragment has no requireView(); this gives the same contract: the
     * fragment's view, which must exist (between onCreateView and onDestroyView).
     */
    fun requireView(): View = view ?: throw IllegalStateException("Fragment $this did not return a View from onCreateView() or this was called before onCreateView().")

    fun openGooglePlay() {
        try {
            // The market scheme opens the store app; if no activity handles it, the web listing is
            // opened instead.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=jp.co.jaldevik.japanguide.tw")))
        } catch (anfe: ActivityNotFoundException) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=jp.co.jaldevik.japanguide.tw&hl=en_US")))
        }
    }

    /**
     * Input with types [C, D, X, D] gives both D stores sorted, then the C store; X is dropped. A
     * null list fails at the first !! check, so callers must pass a list.
     */
    fun sortByType(mListData: List<StoreModel>?): Array<StoreModel>? {
        val mListDisCount = mListData?.filter { it.storeType.equals("D") }
        val mListCoupon = mListData?.filter { it.storeType.equals("C") }
        val mListPromotion = mListData?.filter { it.storeType.equals("P") }
        val mListNotice = mListData?.filter { it.storeType.equals("N") }
        val mListRes: ArrayList<StoreModel> = arrayListOf()

        if (mListDisCount!!.isNotEmpty()) {
            appendSortedArray(mListDisCount, mListRes)
        }

        if (mListCoupon!!.isNotEmpty()) {
            appendSortedArray(mListCoupon, mListRes)
        }

        if (mListPromotion!!.isNotEmpty())
            appendSortedArray(mListPromotion, mListRes)


        if (mListNotice!!.isNotEmpty())
            appendSortedArray(mListNotice, mListRes)

        return mListRes.toTypedArray()
    }

    /**
     * An exception while sorting is printed and swallowed, so that group adds nothing and the
     * other groups still appear.
     */
    fun appendSortedArray(mType: List<StoreModel>?, mListRes: ArrayList<StoreModel>) {
        try {
            if (mType != null) {
                val tmpType = sortOsusume(mType.toTypedArray())
                if (tmpType.isNotEmpty()) {
                    mListRes.addAll(tmpType)
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Sorts the given array in place and returns a copy. The order is topDisplay, priority, coupon
     * flag and start date, each descending, with a missing priority or start date last. Ties then
     * fall to ascending storeId, so the order is stable.
     */
    fun sortOsusume(mListData: Array<StoreModel>): Array<StoreModel> {
        // An empty input comes back as the same array rather than a copy.
        if (mListData.isEmpty())
            return mListData

        // A descending order reverses its comparator, so nullsFirst puts the nulls last.
        mListData.sortWith(compareByDescending<StoreModel> { it.topDisplay }
                .thenByDescending(nullsFirst()) { it.priority }
                .thenByDescending { it.isHasCoupon }
                .thenByDescending(nullsFirst()) { it.startDate }
                .thenBy { it.storeId })

        val mListTmp = arrayListOf<StoreModel>()
        mListTmp.addAll(mListData.toCollection(ArrayList()))
        return mListTmp.toTypedArray()
    }
}
