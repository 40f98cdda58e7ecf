/*
 * Attached to a RecyclerView, it turns vertical scroll deltas into a toolbar offset that
 * subclasses apply.
 */
package jp.co.jaldevik.japanguide.tw.utility

import android.content.Context
import android.support.v7.widget.RecyclerView

/**
 * Follows a list's scrolling with a distance clamped to [0, toolbar height] (onMoved), and when
 * the scroll stops snaps the bar fully in (onShow) or out (onHide).
 */
abstract class HidingScrollListener(context: Context?) : RecyclerView.OnScrollListener() {
    /**
     * Without a context the height is 0, so the offset stays 0 and every stop calls onHide.
     */
    private val mToolbarHeight = if (context != null) Utility.getToolbarHeight(context) else 0
    private var mToolbarOffset = 0

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        // With height 56, offset 40 plus dy 30 gives 70, which is clamped to 56; dy -80 from there
        // gives 0.
        mToolbarOffset = Math.max(0, Math.min(mToolbarHeight, mToolbarOffset + dy))
        onMoved(mToolbarOffset)
    }

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        super.onScrollStateChanged(recyclerView, newState)
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            // The snap threshold is half the height: with 56, offset 27 shows the bar and 28 hides
            // it.
            if (mToolbarOffset < mToolbarHeight / 2) {
                mToolbarOffset = 0
                onShow()
            } else {
                mToolbarOffset = mToolbarHeight
                onHide()
            }
        }
    }

    abstract fun onMoved(distance: Int)

    abstract fun onShow()

    abstract fun onHide()
}
